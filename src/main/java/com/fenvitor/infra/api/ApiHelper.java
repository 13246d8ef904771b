/*
 * Builds the common gateway headers from the current static token and region. A new HttpHeaders is
 * built on each call, so a token refreshed through AuthTokenProvider appears in the next request.
 */
package com.fenvitor.infra.api;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;

import org.springframework.http.HttpHeaders;

/**
 * 平台网关请求的公共请求头
 */
public class ApiHelper {

    private ApiHelper() {

    }

    public static HttpHeaders defaultHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
        headers.set("appname", "xneo-desk");
        if (GlobalConfig.isOversea()) {
            headers.set("X-SITE", "1");
        }
        return headers;
    }
}
