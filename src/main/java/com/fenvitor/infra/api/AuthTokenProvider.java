/*
 * Fetches the current user's token from xneoApi on every call and stores it in
 * StaticObjects.authToken, so later ApiHelper headers carry it.
 */
package com.fenvitor.infra.api;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;

/**
 * 从 xneo.exe 取当前用户的 x-auth-token，每次调用都重新获取，并更新共享的 StaticObjects.authToken
 */
public class AuthTokenProvider {

    public String get() {
        String token = StaticObjects.xneoApi.token(GlobalConfig.currentUserId);
        StaticObjects.authToken = token;
        return token;
    }
}
