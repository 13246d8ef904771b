/*
 * Keeps one IdentityInformation per user id, created on first request and reused afterwards.
 */
package com.fenvitor.infra.api.support;

import com.fenvitor.infra.conf.GlobalConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 每个用户一份 IdentityInformation，切换用户后不会用到上一个用户的转发器客户端
 */
@Component
public class IdentityInformationHolder {

    private final Map<String, IdentityInformation> identities = new ConcurrentHashMap<>();

    public IdentityInformation obtain() {
        // String.valueOf turns a null user id into the key "null", since ConcurrentHashMap rejects
        // null keys.
        return identities.computeIfAbsent(String.valueOf(GlobalConfig.currentUserId), k -> new IdentityInformation());
    }
}
