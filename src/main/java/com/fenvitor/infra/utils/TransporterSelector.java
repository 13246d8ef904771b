/*
 * Spring component that finds, per farm, the transporter endpoint to use. On a cache miss it asks
 * XneoConsoleApi for the farm's JWT token and endpoint, queries ManagerApi at that farm endpoint
 * for transporter entries, and takes the last entry. endpoint caches only the URL for one hour,
 * without locking. Both transporterInfo variants share a twelve-hour cache of token, transporter
 * endpoint and farm endpoint, fill it under one lock, and differ only in the ManagerApi call they
 * make. clearTransporterCache empties only that shared cache.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.api.manager.ManagerApi;
import com.fenvitor.infra.api.support.FarmToken;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;
import com.fenvitor.infra.constant.StaticObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TransporterSelector {

    private static final Logger log = LoggerFactory.getLogger(TransporterSelector.class);

    @Resource
    private XneoConsoleApi xneoConsoleApi;

    /**
     * farmId -> URL
     */
    private final Cache<Integer, String> cache = CacheBuilder.newBuilder()
        .expireAfterWrite(1, TimeUnit.HOURS).build();

    /**
     * Shared by transporterInfo and transporterInfoOnce, so an entry stored by one is returned by
     * the other until it expires or is cleared.
     */
    private final Cache<Integer, TransporterInfo> transporterCache = CacheBuilder.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS).build();

    /**
     * One lock covers all farms, so misses for different farms are fetched one after another, not
     * in parallel.
     */
    private final ReentrantLock transporterLock = new ReentrantLock();

    /**
     * The auth token only gates the fetch: with no cached URL and a null token the result is null,
     * and the token is not passed to any call here.
     */
    public String endpoint(final String authToken, final Integer farmId) {
        // 判断是否有缓存
        String endpoint = cache.getIfPresent(farmId);

        // 没有则去获取
        if (endpoint == null && authToken != null) {
            //1.获取JWTToken
            FarmToken farmToken = this.xneoConsoleApi.tokenAndFarmInfo(farmId);
            String JWTToken = farmToken.getToken();
            String farmEndpoint = farmToken.getEndpoint();
            //2.获取Transporter信息
            ManagerApi managerApi = new ManagerApi(farmEndpoint);
            List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
            if (CollectionUtils.isEmpty(transporterInformationList)) {
                // An empty list returns null without caching, so the next call tries again.
                return null;
            }
            //3.选取Transporter，目前默认取最后一个
            int size = transporterInformationList.size();
            // With three entries, index 2, the last one, is chosen.
            TransporterInformation transporterInformation = transporterInformationList.get(size - 1);
            // Two callers that miss at the same time may both fetch; the later put replaces the
            // earlier URL.
            endpoint = transporterInformation.getEndpoint();
            // 放入缓存
            this.cache.put(farmId, endpoint);
        }

        return endpoint;
    }

    public TransporterInfo transporterInfo(final Integer farmId) {
        return this.transporterInfo(StaticObjects.authToken, farmId);
    }

    public TransporterInfo transporterInfo(String authToken, final Integer farmId) {
        // The argument is replaced with StaticObjects.authToken, so only the shared token decides
        // whether a fetch is attempted.
        authToken = StaticObjects.authToken;

        // 判断是否有缓存
        TransporterInfo info = transporterCache.getIfPresent(farmId);

        // 没有则去获取
        if (info == null && authToken != null) {
            try {
                this.transporterLock.lock();
                // Checked again after locking, since another thread may have filled the entry
                // while this one waited.
                info = transporterCache.getIfPresent(farmId);
                if (info == null) {
                    //1.获取JWTToken
                    FarmToken farmToken = this.xneoConsoleApi.tokenAndFarmInfo(farmId);
                    String JWTToken = farmToken.getToken();
                    String farmEndpoint = farmToken.getEndpoint();
                    if (farmEndpoint == null) {
                        log.error("get transporterInfo error, can not get farmEndpoint[{}]", farmId);
                        // Returning here still runs finally, so the lock is released; nothing is
                        // cached, and a later call retries.
                        return null;
                    }
                    //2.获取Transporter信息
                    ManagerApi managerApi = new ManagerApi(farmEndpoint);
                    List<TransporterInformation> transporterInformationList = managerApi.transporterInformation(JWTToken);
                    if (CollectionUtils.isEmpty(transporterInformationList)) {
                        log.error("can not get Transporter info");
                        return null;
                    }
                    //3.选取Transporter，目前默认取最后一个
                    int size = transporterInformationList.size();
                    TransporterInformation transporterInformation = transporterInformationList.get(size - 1);
                    String endpoint = transporterInformation.getEndpoint();
                    info = new TransporterInfo();
                    info.setJWTToken(JWTToken);
                    info.setEndpoint(endpoint);
                    info.setFarmEndpoint(farmEndpoint);
                    // The entry keeps the token fetched now and is reused for up to twelve hours
                    // after this write.
                    this.transporterCache.put(farmId, info);
                }
            } finally {
                this.transporterLock.unlock();
            }
        }

        return info;
    }

    public TransporterInfo transporterInfoOnce(final Integer farmId) {
        return this.transporterInfoOnce(StaticObjects.authToken, farmId);
    }

    /**
     * Same flow and cache as transporterInfo, but the list comes from transporterInformationOnce.
     */
    public TransporterInfo transporterInfoOnce(String authToken, final Integer farmId) {
        authToken = StaticObjects.authToken;

        // 判断是否有缓存
        TransporterInfo info = transporterCache.getIfPresent(farmId);

        // 没有则去获取
        if (info == null && authToken != null) {
            try {
                this.transporterLock.lock();
                info = transporterCache.getIfPresent(farmId);
                if (info == null) {
                    //1.获取JWTToken
                    FarmToken farmToken = this.xneoConsoleApi.tokenAndFarmInfo(farmId);
                    String JWTToken = farmToken.getToken();
                    String farmEndpoint = farmToken.getEndpoint();
                    if (farmEndpoint == null) {
                        log.error("get transporterInfo error, can not get farmEndpoint[{}]", farmId);
                        return null;
                    }
                    //2.获取Transporter信息
                    ManagerApi managerApi = new ManagerApi(farmEndpoint);
                    List<TransporterInformation> transporterInformationList = managerApi.transporterInformationOnce(JWTToken);
                    if (CollectionUtils.isEmpty(transporterInformationList)) {
                        log.error("can not get Transporter info");
                        return null;
                    }
                    //3.选取Transporter，目前默认取最后一个
                    int size = transporterInformationList.size();
                    TransporterInformation transporterInformation = transporterInformationList.get(size - 1);
                    String endpoint = transporterInformation.getEndpoint();
                    info = new TransporterInfo();
                    info.setJWTToken(JWTToken);
                    info.setEndpoint(endpoint);
                    info.setFarmEndpoint(farmEndpoint);
                    this.transporterCache.put(farmId, info);
                }
            } finally {
                this.transporterLock.unlock();
            }
        }

        return info;
    }

    public void clearTransporterCache() {
        // The one-hour URL cache used by endpoint is not affected.
        this.transporterCache.invalidateAll();
    }

    @Data
    public static class TransporterInfo {
        private String JWTToken;
        private String endpoint;
        private String farmEndpoint;
    }

}
