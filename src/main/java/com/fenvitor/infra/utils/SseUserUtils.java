/*
 * Keeps one server-sent-event emitter per user id in a static concurrent map, so the static
 * getUser sees what the instance methods registered.
 */
package com.fenvitor.infra.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 每个用户一条 SSE 连接，新连接替换旧连接
 */
@Component
public class SseUserUtils {

    private static final Map<String, SseEmitter> USERS = new ConcurrentHashMap<>();

    public void registerUser(String userId, SseEmitter emitter) {
        // Replacing an entry only drops the earlier emitter from the map; that emitter is not
        // completed here.
        USERS.put(userId, emitter);
    }

    /**
     * 只移除该用户仍登记着的这条连接，已被新连接替换时不动
     */
    public void unregisterUser(String userId, SseEmitter emitter) {
        USERS.remove(userId, emitter);
    }

    /**
     * Returns null when the user has no registered connection.
     */
    public static SseEmitter getUser(String userId) {
        return USERS.get(userId);
    }
}
