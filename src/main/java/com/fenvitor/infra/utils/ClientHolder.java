/*
 * Builds and caches logged-in transport clients per farm. create loops until the shared
 * IdentityInformation yields a client for the farm, waiting 5 seconds and forcing a refresh after
 * each miss. obtain returns the cached information when the farm is known. Otherwise it
 * re-authenticates, looks up the farm endpoint and JWT, lists the farm's transporters, and gives
 * each one a logged-in DefaultClient with its rules sorted by minimum file size. The
 * IdentityInformation object comes from a static holder and obtain mutates it in place, so every
 * caller sees the new tokens and farms.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.api.manager.ManagerApi;
import com.fenvitor.infra.api.support.FarmInformation;
import com.fenvitor.infra.api.support.IdentityInformation;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.api.support.TransporterRule;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.ClientConfiguration;
import com.fenvitor.transport.DefaultClient;
import com.fenvitor.transport.aspera.AsperaConfig;
import com.fenvitor.transport.common.auth.DefaultCredentialProvider;
import com.fenvitor.transport.common.auth.TokenCredentials;
import com.fenvitor.transport.model.LoginRequest;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientHolder {

    private static final Logger log = LoggerFactory.getLogger(ClientHolder.class);

    private ClientHolder() {
    }

    /**
     * Same as the two-argument form with no file size, so the client is chosen without a size.
     */
    public static DefaultClient create(Integer farmID) {
        return create(farmID, null);
    }


    /**
     * Never returns null: there is no retry limit, so the calling thread blocks as long as query
     * keeps returning null. The first pass may use cached data, and later passes always refetch.
     * Exceptions from obtain propagate immediately.
     */
    public static DefaultClient create(Integer farmID, Long fileSize) {
        DefaultClient client = null;
        boolean refresh = false;
        while (client == null) {
            IdentityInformation identityInformation = obtain(farmID, refresh);
            client = identityInformation.query(farmID, fileSize);
            if (client == null) {
                log.error("query DefaultClient failure, After 5s will retry");
                BlockUtils.sleep(5000L);
                refresh = true;
            }
        }
        return client;
    }

    /**
     * Fast path: without a forced refresh, a farm already in the cache is returned as is, with no
     * network calls.
     */
    static IdentityInformation obtain(Integer farmID, boolean refresh) {
        IdentityInformation identityInformation = StaticObjects.identityInformationHolder.obtain();
        if (!refresh && identityInformation.contains(farmID)) {
            return identityInformation;
        }
        //refresh or farmID not exist -->init
        AuthTokenProvider authTokenProvider = new AuthTokenProvider();
        String authToken = authTokenProvider.get();
        // The new auth token is stored on the shared object before the farm lookup, so it stays
        // stored even if a later step throws and no farm is added.
        identityInformation.setAuthToken(authToken);
        //1.query farm information
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(authToken, farmID);//query
        String JWTToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getFarmEndpoint();
        FarmInformation farmInformation = new FarmInformation();
        farmInformation.setId(farmID);
        farmInformation.setEndpoint(endpoint);
        identityInformation.setJWTToken(JWTToken);

        //2.query transporterInfo List
        ManagerApi managerApi = new ManagerApi(endpoint);
        List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
        farmInformation.setTransporterList(transporterInformationList);

        //3init client
        for (TransporterInformation transporterInformation : transporterInformationList) {
            // Each client logs in inside initClient, so a login failure aborts obtain before the
            // farm is added to the cache.
            initClient(transporterInformation, JWTToken);
            // Rules are replaced by a copy sorted ascending by minimum size. For example, minimums
            // 100, 0 and 50 become 0, 50 and 100.
            List<TransporterRule> sortedRules = transporterInformation.getRuleList().stream()
                    .sorted(Comparator.comparing(TransporterRule::getFileMinSize))
                    .collect(Collectors.toList());//排序
            transporterInformation.setRuleList(sortedRules);
        }

        //4.update IdentityInformation
        identityInformation.add(farmInformation);
        return identityInformation;
    }

    /**
     * Builds the client configuration from global settings and the transporter's endpoint, logs in
     * with the JWT sent as the X-JWT-TOKEN header, and stores the client on the transporter.
     */
    static void initClient(TransporterInformation transporterInformation, final String JWTToken) {
        ClientConfiguration config = new ClientConfiguration();
        config.setUserAgent("xneo-transport-sdk");
        config.setMD5Check(GlobalConfig.MD5Check);
        config.setEndpoint(transporterInformation.getEndpoint());
        config.setAsperaConfig(asperaConfig(transporterInformation));
        config.setCompressEnable(GlobalConfig.isCompress());
        config.setUseSystemPropertyValues(true);//use system proxy properties such as http.proxyHost
        // The download proxy is enabled only when the current user id equals one of these two
        // fixed ids.
        if (StringUtils.equals("49b385ce7acf4f15b1a85e84c06ee0ca", GlobalConfig.currentUserId) ||
                StringUtils.equals("300000007a234170017bb999579c01e9", GlobalConfig.currentUserId)) {
            config.setEnableDownloadProxy(true);
            log.info("启用下载代理");
        }
        // The transporter's proxy settings are applied last, on top of the system proxy properties
        // enabled above.
        setProxyConfig(transporterInformation, config);
        DefaultCredentialProvider credentialProvider = new DefaultCredentialProvider(new TokenCredentials("X-JWT-TOKEN", JWTToken));
        DefaultClient client = new DefaultClient(credentialProvider, config);
        client.login(new LoginRequest());
        transporterInformation.setDefaultClient(client);
    }

    /**
     * Ports are turned into strings by concatenation, so a port of 33001 becomes "33001". In
     * production the password is set to null, and the transfer format is replaced only when one is
     * configured globally.
     */
    static AsperaConfig asperaConfig(TransporterInformation transporterInformation) {
        AsperaConfig asperaConfig = new AsperaConfig();
        asperaConfig.setHost(transporterInformation.getHost());
        asperaConfig.setFASPPort("" + transporterInformation.getFASPPort());
        asperaConfig.setSSHPort("" + transporterInformation.getSSHPort());
        asperaConfig.setLogPath(PathUtils.ascpLogPath());
        asperaConfig.setExe(PathUtils.ascp());
        if (GlobalConfig.productionEnvironment) {
            asperaConfig.setPassword(null);
        }
        if (GlobalConfig.transmitFormat != null) {
            asperaConfig.setFormat(GlobalConfig.transmitFormat);
        }
        return asperaConfig;
    }

    /**
     * Set proxy configuration for client if needed
     */
    static void setProxyConfig(TransporterInformation transporterInformation, ClientConfiguration config) {
        // Overseas mode reads the transporter's overseas proxy address instead of the regular one.
        String proxyAddress = GlobalConfig.isOversea() ? transporterInformation.getOsProxyAddress() : transporterInformation.getProxyAddress();
        if (StringUtils.isNotBlank(proxyAddress) && proxyAddress.contains(":")) {
            // Parse proxy address in format "host:port"
            String[] split = proxyAddress.split(":");
            // Only the first two segments are used. "proxy:3128" gives host "proxy" and port 3128,
            // and "h:80:x" gives "h" and 80. A non-numeric port is logged as a warning instead of
            // thrown.
            if (split.length >= 2) {
                try {
                    config.setProxyHost(split[0]);
                    config.setProxyPort(Integer.parseInt(split[1]));
                    log.info("Use transporterInformation proxy: {}", proxyAddress);
                } catch (NumberFormatException e) {
                    log.warn("Invalid proxy port format: {}", proxyAddress);
                }
            }
        }
    }
}
