package com.fenvitor.infra.api.support;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.transport.DefaultClient;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;

import java.util.List;

/**
 * Transporter settings keep two sets of address and port fields, a domestic set and an os-prefixed
 * overseas set. The region-switching getters choose one set from GlobalConfig on every call, while
 * the os-prefixed getters always return the overseas values. equals, hashCode and toString read
 * through the same getters, so they follow the current GlobalConfig state, and each call rewrites
 * endpoint.
 */
@Data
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

    @JsonAlias("FASPPort")
    public void setFASPPort(final Integer FASPPort) {
        this.FASPPort = FASPPort;
    }

    @JsonAlias("SSHPort")
    public void setSSHPort(final Integer SSHPort) {
        this.SSHPort = SSHPort;
    }

    @JsonIgnore
    public void setDefaultClient(final DefaultClient defaultClient) {
        this.defaultClient = defaultClient;
    }
}
