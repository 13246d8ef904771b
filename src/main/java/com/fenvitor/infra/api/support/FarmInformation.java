/*
 * Farm endpoint and transporter list cached with a creation time, so callers can tell when the
 * entry is older than 12 hours.
 */
package com.fenvitor.infra.api.support;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Data;

/**
 * farm 及其转发器列表
 */
@Data
public class FarmInformation {

    /**
     * 与 console 的 token 缓存时长一致
     */
    private static final long EXPIRE_MILLIS = TimeUnit.HOURS.toMillis(12);

    private Integer id;

    private String endpoint;

    private List<TransporterInformation> transporterList;

    /**
     * Set when the object is built; an entry created at time t reports expired from t plus 12
     * hours plus 1 ms.
     */
    private long createTime = System.currentTimeMillis();

    public boolean isExpired() {
        return System.currentTimeMillis() - createTime > EXPIRE_MILLIS;
    }
}
