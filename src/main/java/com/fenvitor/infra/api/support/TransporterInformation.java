package com.fenvitor.infra.api.support;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.transport.DefaultClient;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Transporter settings keep two sets of address and port fields, a domestic set and an os-prefixed
 * overseas set. The region-switching getters choose one set from GlobalConfig on every call, while
 * the os-prefixed getters always return the overseas values.
 */
public class TransporterInformation {
    private Integer id;
    private String endpoint;
    private String externalDomain; // 外网传输使用的域名
    private String intranetDomain; // 内网传输使用的域名
    private String host;
    /**
     * JsonAlias accepts the key FASPPort exactly as written, alongside whatever name Jackson
     * derives from the getter and setter.
     */
    @JsonAlias("FASPPort")
    private Integer FASPPort;
    @JsonAlias("SSHPort")
    private Integer SSHPort;
    private String osExternalDomain;
    private String osHost;
    private Integer osFASPPort;
    private Integer osSSHPort;
    private List<TransporterRule> ruleList;
    /**
     * Kept only at runtime: Jackson neither reads nor writes this field, so it stays null after
     * deserialization until setDefaultClient is called.
     */
    @JsonIgnore
    private DefaultClient defaultClient;
    /**
     * 传输组 id
     */
    private Integer group;
    /**
     * 代理地址
     */
    private String proxyAddress;
    /**
     * 海外代理地址
     */
    private String osProxyAddress;

    /**
     * 根据外网传或者内网传返回
     */
    public String getEndpoint() {
        // The stored endpoint is overwritten on every call, so a value passed to setEndpoint is
        // never returned; the result depends only on the domain fields and the current
        // GlobalConfig flags. Internal transmission wins over region: when internalTransmit is
        // set, intranetDomain is returned both overseas and at home, and the two external domains
        // are used only otherwise.
        if (GlobalConfig.isOversea()) {
            endpoint = GlobalConfig.internalTransmit ? intranetDomain : osExternalDomain;
        } else {
            endpoint = GlobalConfig.internalTransmit ? intranetDomain : externalDomain;
        }
        return endpoint;
    }

    /**
     * Returns osHost when GlobalConfig.isOversea() is true, even if it is null, with no fallback
     * to host; getFASPPort and getSSHPort choose their values the same way.
     */
    public String getHost() {
        return GlobalConfig.isOversea() ? osHost : host;
    }

    public Integer getFASPPort() {
        return GlobalConfig.isOversea() ? osFASPPort : FASPPort;
    }

    public Integer getSSHPort() {
        return GlobalConfig.isOversea() ? osSSHPort : SSHPort;
    }

    public Integer getId() {
        return this.id;
    }

    public String getExternalDomain() {
        return this.externalDomain;
    }

    public String getIntranetDomain() {
        return this.intranetDomain;
    }

    public String getOsExternalDomain() {
        return this.osExternalDomain;
    }

    public String getOsHost() {
        return this.osHost;
    }

    public Integer getOsFASPPort() {
        return this.osFASPPort;
    }

    public Integer getOsSSHPort() {
        return this.osSSHPort;
    }

    public List<TransporterRule> getRuleList() {
        return this.ruleList;
    }

    public DefaultClient getDefaultClient() {
        return this.defaultClient;
    }

    public Integer getGroup() {
        return this.group;
    }

    public String getProxyAddress() {
        return this.proxyAddress;
    }

    public String getOsProxyAddress() {
        return this.osProxyAddress;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public void setEndpoint(final String endpoint) {
        this.endpoint = endpoint;
    }

    public void setExternalDomain(final String externalDomain) {
        this.externalDomain = externalDomain;
    }

    public void setIntranetDomain(final String intranetDomain) {
        this.intranetDomain = intranetDomain;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    @JsonAlias("FASPPort")
    public void setFASPPort(final Integer FASPPort) {
        this.FASPPort = FASPPort;
    }

    @JsonAlias("SSHPort")
    public void setSSHPort(final Integer SSHPort) {
        this.SSHPort = SSHPort;
    }

    public void setOsExternalDomain(final String osExternalDomain) {
        this.osExternalDomain = osExternalDomain;
    }

    public void setOsHost(final String osHost) {
        this.osHost = osHost;
    }

    public void setOsFASPPort(final Integer osFASPPort) {
        this.osFASPPort = osFASPPort;
    }

    public void setOsSSHPort(final Integer osSSHPort) {
        this.osSSHPort = osSSHPort;
    }

    public void setRuleList(final List<TransporterRule> ruleList) {
        this.ruleList = ruleList;
    }

    @JsonIgnore
    public void setDefaultClient(final DefaultClient defaultClient) {
        this.defaultClient = defaultClient;
    }

    public void setGroup(final Integer group) {
        this.group = group;
    }

    public void setProxyAddress(final String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public void setOsProxyAddress(final String osProxyAddress) {
        this.osProxyAddress = osProxyAddress;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof TransporterInformation)) return false;
        final TransporterInformation other = (TransporterInformation) o;
        // The check runs from the other side too, so a subclass that overrides canEqual to refuse
        // this type keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        // FASPPort, SSHPort and host are read through their region-switching getters, so overseas
        // this compares the os* values twice and never the plain ports or host. Two objects that
        // differ only in FASPPort, SSHPort or host compare equal while GlobalConfig.isOversea() is
        // true and unequal otherwise.
        final Object this$FASPPort = this.getFASPPort();
        final Object other$FASPPort = other.getFASPPort();
        if (this$FASPPort == null ? other$FASPPort != null : !this$FASPPort.equals(other$FASPPort)) return false;
        final Object this$SSHPort = this.getSSHPort();
        final Object other$SSHPort = other.getSSHPort();
        if (this$SSHPort == null ? other$SSHPort != null : !this$SSHPort.equals(other$SSHPort)) return false;
        final Object this$osFASPPort = this.getOsFASPPort();
        final Object other$osFASPPort = other.getOsFASPPort();
        if (this$osFASPPort == null ? other$osFASPPort != null : !this$osFASPPort.equals(other$osFASPPort))
            return false;
        final Object this$osSSHPort = this.getOsSSHPort();
        final Object other$osSSHPort = other.getOsSSHPort();
        if (this$osSSHPort == null ? other$osSSHPort != null : !this$osSSHPort.equals(other$osSSHPort)) return false;
        final Object this$group = this.getGroup();
        final Object other$group = other.getGroup();
        if (this$group == null ? other$group != null : !this$group.equals(other$group)) return false;
        // getEndpoint reassigns the endpoint field as a side effect, so comparing two objects
        // rewrites endpoint on both; equality follows the current GlobalConfig flags rather than
        // what was stored.
        final Object this$endpoint = this.getEndpoint();
        final Object other$endpoint = other.getEndpoint();
        if (this$endpoint == null ? other$endpoint != null : !this$endpoint.equals(other$endpoint)) return false;
        final Object this$externalDomain = this.getExternalDomain();
        final Object other$externalDomain = other.getExternalDomain();
        if (this$externalDomain == null ? other$externalDomain != null : !this$externalDomain.equals(other$externalDomain))
            return false;
        final Object this$intranetDomain = this.getIntranetDomain();
        final Object other$intranetDomain = other.getIntranetDomain();
        if (this$intranetDomain == null ? other$intranetDomain != null : !this$intranetDomain.equals(other$intranetDomain))
            return false;
        final Object this$host = this.getHost();
        final Object other$host = other.getHost();
        if (this$host == null ? other$host != null : !this$host.equals(other$host)) return false;
        final Object this$osExternalDomain = this.getOsExternalDomain();
        final Object other$osExternalDomain = other.getOsExternalDomain();
        if (this$osExternalDomain == null ? other$osExternalDomain != null : !this$osExternalDomain.equals(other$osExternalDomain))
            return false;
        final Object this$osHost = this.getOsHost();
        final Object other$osHost = other.getOsHost();
        if (this$osHost == null ? other$osHost != null : !this$osHost.equals(other$osHost)) return false;
        final Object this$ruleList = this.getRuleList();
        final Object other$ruleList = other.getRuleList();
        if (this$ruleList == null ? other$ruleList != null : !this$ruleList.equals(other$ruleList)) return false;
        // defaultClient is ignored for JSON but is still compared and hashed here, so two records
        // parsed from the same JSON differ once they are given different clients.
        final Object this$defaultClient = this.getDefaultClient();
        final Object other$defaultClient = other.getDefaultClient();
        if (this$defaultClient == null ? other$defaultClient != null : !this$defaultClient.equals(other$defaultClient))
            return false;
        final Object this$proxyAddress = this.getProxyAddress();
        final Object other$proxyAddress = other.getProxyAddress();
        if (this$proxyAddress == null ? other$proxyAddress != null : !this$proxyAddress.equals(other$proxyAddress))
            return false;
        final Object this$osProxyAddress = this.getOsProxyAddress();
        final Object other$osProxyAddress = other.getOsProxyAddress();
        if (this$osProxyAddress == null ? other$osProxyAddress != null : !this$osProxyAddress.equals(other$osProxyAddress))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TransporterInformation;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result * 59 + hash, and a null field adds 43. For example, with
        // id = 1 and every other field null, the first step gives 1 * 59 + 1 = 60, and each later
        // step gives result * 59 + 43.
        final int PRIME = 59;
        int result = 1;
        // Reads the same region-dependent getters as equals, so the hash matches equals for one
        // GlobalConfig state. If isOversea or internalTransmit changes while an instance sits in a
        // HashSet or is a HashMap key, its hash changes and lookups can miss it.
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $FASPPort = this.getFASPPort();
        result = result * PRIME + ($FASPPort == null ? 43 : $FASPPort.hashCode());
        final Object $SSHPort = this.getSSHPort();
        result = result * PRIME + ($SSHPort == null ? 43 : $SSHPort.hashCode());
        final Object $osFASPPort = this.getOsFASPPort();
        result = result * PRIME + ($osFASPPort == null ? 43 : $osFASPPort.hashCode());
        final Object $osSSHPort = this.getOsSSHPort();
        result = result * PRIME + ($osSSHPort == null ? 43 : $osSSHPort.hashCode());
        final Object $group = this.getGroup();
        result = result * PRIME + ($group == null ? 43 : $group.hashCode());
        final Object $endpoint = this.getEndpoint();
        result = result * PRIME + ($endpoint == null ? 43 : $endpoint.hashCode());
        final Object $externalDomain = this.getExternalDomain();
        result = result * PRIME + ($externalDomain == null ? 43 : $externalDomain.hashCode());
        final Object $intranetDomain = this.getIntranetDomain();
        result = result * PRIME + ($intranetDomain == null ? 43 : $intranetDomain.hashCode());
        final Object $host = this.getHost();
        result = result * PRIME + ($host == null ? 43 : $host.hashCode());
        final Object $osExternalDomain = this.getOsExternalDomain();
        result = result * PRIME + ($osExternalDomain == null ? 43 : $osExternalDomain.hashCode());
        final Object $osHost = this.getOsHost();
        result = result * PRIME + ($osHost == null ? 43 : $osHost.hashCode());
        final Object $ruleList = this.getRuleList();
        result = result * PRIME + ($ruleList == null ? 43 : $ruleList.hashCode());
        final Object $defaultClient = this.getDefaultClient();
        result = result * PRIME + ($defaultClient == null ? 43 : $defaultClient.hashCode());
        final Object $proxyAddress = this.getProxyAddress();
        result = result * PRIME + ($proxyAddress == null ? 43 : $proxyAddress.hashCode());
        final Object $osProxyAddress = this.getOsProxyAddress();
        result = result * PRIME + ($osProxyAddress == null ? 43 : $osProxyAddress.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Built from the region-switching getters, so endpoint, host and the ports printed here
        // reflect the current GlobalConfig state, and the call also rewrites endpoint.
        return "TransporterInformation(id=" + this.getId() + ", endpoint=" + this.getEndpoint() + ", externalDomain=" + this.getExternalDomain() + ", intranetDomain=" + this.getIntranetDomain() + ", host=" + this.getHost() + ", FASPPort=" + this.getFASPPort() + ", SSHPort=" + this.getSSHPort() + ", osExternalDomain=" + this.getOsExternalDomain() + ", osHost=" + this.getOsHost() + ", osFASPPort=" + this.getOsFASPPort() + ", osSSHPort=" + this.getOsSSHPort() + ", ruleList=" + this.getRuleList() + ", defaultClient=" + this.getDefaultClient() + ", group=" + this.getGroup() + ", proxyAddress=" + this.getProxyAddress() + ", osProxyAddress=" + this.getOsProxyAddress() + ")";
    }
}
