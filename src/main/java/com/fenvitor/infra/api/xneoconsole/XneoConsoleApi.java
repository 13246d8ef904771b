/*
 * Calls a remote console gateway for transport tokens, keep-alive pings, task-group and
 * user-config lookups, and client-log upload details. All calls share one RestTemplate (5 s
 * connect, 60 s read, HTTPS request factory) and send appname, plus X-SITE 1 in oversea mode.
 * tokenAndFarmInfo and userAlive take X-AUTH-TOKEN from an AuthTokenProvider; the other calls take
 * it from StaticObjects.authToken. Enveloped responses pass only when both the ResultCoat and its
 * inner ResultSweater report success. Three Guava caches, expiring 12 hours after write, hold farm
 * tokens (checked before calling) and the last good task-group and user-config results (used when
 * a live call fails).
 */
package com.fenvitor.infra.api.xneoconsole;

import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.api.support.FarmToken;
import com.fenvitor.infra.api.support.SimpleClientHttpsRequestFactory;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupRequest;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.api.xneoconsole.supports.UserConfigResponse;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.web.controller.model.UploadClientLogRequest;
import com.fenvitor.web.controller.model.UploadClientLogResponse;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class XneoConsoleApi {

    private static final Logger log = LoggerFactory.getLogger(XneoConsoleApi.class);

    private RestTemplate restTemplate;

    private RetryTemplate retryTemplate;

    /**
     * Keyed by farmId and checked before any token request, so a token is reused for up to 12
     * hours without asking the server.
     */
    private final Cache<Integer, FarmToken> cache = CacheBuilder.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();

    /**
     * Keyed by task id, written on every successful live fetch and read only when the live fetch
     * returns null.
     */
    private final Cache<String, List<TaskGroupResponse>> taskGroupCache = CacheBuilder.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();

    /**
     * Keyed by the caller's userId and filled like taskGroupCache, although the request itself
     * does not carry that userId.
     */
    private final Cache<String, UserConfigResponse> userConfigCache = CacheBuilder.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();

    public XneoConsoleApi(RestTemplateBuilder builder, @Value("${platform.address:https://gw.console.example}") String address) {

        log.info("xneo-console api init by address: {}", address);

        SimpleClientHttpsRequestFactory requestFactory = new SimpleClientHttpsRequestFactory();

        // The supplier hands the same factory instance back each time the builder asks for one.
        this.restTemplate = builder.rootUri(address).setConnectTimeout(Duration.ofSeconds(5)).setReadTimeout(Duration.ofSeconds(60))
                .requestFactory(() -> requestFactory).build();
        retryTemplate = new RetryTemplate();
        // Unbounded attempts with a 10-second pause: a failing token request repeats every 10
        // seconds until it succeeds, blocking the calling thread meanwhile.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(Integer.MAX_VALUE));
        FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
        fixedBackOffPolicy.setBackOffPeriod(10000);
        retryTemplate.setBackOffPolicy(fixedBackOffPolicy);
    }

    /**
     * @param farmId may be null; then no farm is requested and the result is not cached
     */
    public FarmToken tokenAndFarmInfo(final Integer farmId) {
        log.info("obtain x-jwt-token from xneo-console");
        FarmToken farmInfo = null;
        // A cached entry returns at once, while a null farmId skips the lookup and always reaches
        // the server.
        if (farmId != null) {
            farmInfo = cache.getIfPresent(farmId);
        }
        if (farmInfo == null) {
            log.info("obtain x-jwt-token from xneo-console success {}", farmInfo);
            AuthTokenProvider authTokenProvider = new AuthTokenProvider();
            // The auth token is read at the start of each attempt, so every retry uses whatever
            // the provider returns at that moment. An outer or inner envelope reporting failure
            // throws, which makes the template wait 10 seconds and try again, so only a successful
            // response ends the loop.
            farmInfo = retryTemplate.execute(context -> {
                String authToken = authTokenProvider.get();
                try {
                    HttpHeaders headers = new HttpHeaders();
                    headers.set("X-AUTH-TOKEN", authToken);
                    headers.set("appname", "xneo-desk");
                    if(GlobalConfig.isOversea()){
                        headers.set("X-SITE", "1");
                    }
                    HttpEntity<String> entity = new HttpEntity<>(headers);
                    String url = "/xneo-console/transport/token";
                    // Example: farmId 42 requests /xneo-console/transport/token?farmId=42, and a
                    // null farmId requests the bare path.
                    if (farmId != null) {
                        url += "?farmId=" + farmId;
                    }
                    ParameterizedTypeReference<ResultCoat<FarmToken>> type = new ParameterizedTypeReference<>() {
                    };
                    ResponseEntity<ResultCoat<FarmToken>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
                    ResultCoat<FarmToken> result = response.getBody();
                    if (!result.isSuccess()) {
                        throw new RuntimeException(result.getMessage());
                    }
                    ResultSweater<FarmToken> sweater = result.getData();
                    if (!sweater.isSuccess()) {
                        throw new RuntimeException(sweater.getMessage());
                    }
                    FarmToken farmToken = sweater.getData();
                    log.info("obtain x-jwt-token from xneo-console success {}", farmToken);
                    return farmToken;
                } catch (Exception ex) {
                    log.error("obtain x-jwt-token from xneo-console error {}", ex.getMessage());
                    // Rethrowing, with checked exceptions wrapped, is what lets the retry template
                    // see and repeat every failure.
                    if (ex instanceof RuntimeException) {
                        throw ex;
                    } else {
                        throw new RuntimeException(ex);
                    }
                }
            });
            // Only calls made for a specific farm are cached, since a null farmId has no key.
            if (farmId != null) {
                cache.put(farmId, farmInfo);
            }
        }
        return farmInfo;
    }


    /**
     * 用户在线查询
     */
    public void userAlive() {
        String authToken = null;
        // Single GET with no retry. The body is read as a plain Object and discarded, and failures
        // are only logged, so callers cannot tell whether the ping arrived.
        try {
            AuthTokenProvider authTokenProvider = new AuthTokenProvider();
            authToken = authTokenProvider.get();
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", authToken);
            headers.set("appname", "xneo-desk");
            if(GlobalConfig.isOversea()){
                headers.set("X-SITE", "1");
            }
            HttpEntity<String> entity = new HttpEntity<>(headers);
            String url = "/xneo-console/alive";
            ParameterizedTypeReference<Object> type = new ParameterizedTypeReference<Object>() {
            };
            restTemplate.exchange(url, HttpMethod.GET, entity, type);
            log.info("user keep Alive xneo-console success");
        } catch (Exception ex) {
            log.error("user keep Alive xneo-console error {}", ex.getMessage());
        }
    }

    /**
     * Tries the server first and falls back to the cached list only when the live call returns
     * null. Any non-null list, even an empty one, replaces the cached entry. It returns the first
     * group whose softId equals the software type as text (softwareType 3 matches softId "3"), or
     * null when nothing matches or no list exists.
     */
    public TaskGroupResponse taskGroupWithCache(final TaskGroupRequest request){
        List<TaskGroupResponse> taskGroupList = taskGroup(request);
        if(taskGroupList == null){
            taskGroupList = taskGroupCache.getIfPresent(request.getTaskId());
        }else{
            taskGroupCache.put(request.getTaskId(), taskGroupList);
        }

        if(CollectionUtils.isNotEmpty(taskGroupList)){
            for (TaskGroupResponse taskGroup : taskGroupList) {
                if(Objects.equals(taskGroup.getSoftId(), "" + request.getSoftwareType())){
                    return taskGroup;
                }
            }
        }
        return null;
    }

    /**
     * Every failure (exception, or an unsuccessful outer or inner result) becomes null, which
     * taskGroupWithCache treats as the signal to use its cache. The task id is sent as groupId.
     */
    private List<TaskGroupResponse> taskGroup(final TaskGroupRequest request) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            headers.set("content-type", "application/json");
            if(GlobalConfig.isOversea()){
                headers.set("X-SITE", "1");
            }
            HttpEntity<String> entity = new HttpEntity<>(headers);
            String url = "/xneo-console/groupInfos/xneo/v2?groupId=" + request.getTaskId();
            ParameterizedTypeReference<ResultCoat<List<TaskGroupResponse>>> type = new ParameterizedTypeReference<>() {
            };
            ResponseEntity<ResultCoat<List<TaskGroupResponse>>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
            ResultCoat<List<TaskGroupResponse>> result = response.getBody();
            if (!result.isSuccess()) {
                return null;
            }
            ResultSweater<List<TaskGroupResponse>> sweater = result.getData();
            if (!sweater.isSuccess()) {
                return null;
            }
            return sweater.getData();
        } catch (Exception ex) {
            log.error("obtain taskGroup from xneo-console error {}", ex.getMessage());
            return null;
        }
    }

    /**
     * Same live-first pattern as taskGroupWithCache. A non-null result refreshes the cache, and a
     * null one falls back to the last good value for this userId, which is itself null before the
     * first success or after 12 hours.
     */
    public UserConfigResponse userConfigWithCache(final String userId){
        UserConfigResponse userConfig = userConfig(userId);
        if(userConfig == null){
            userConfig = userConfigCache.getIfPresent(userId);
        }else{
            userConfigCache.put(userId, userConfig);
        }

        return userConfig;
    }

    /**
     * Requests the common config with productType fixed at 1, and any failure returns null.
     */
    private UserConfigResponse userConfig(final String userId) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            headers.set("content-type", "application/json");
            if(GlobalConfig.isOversea()){
                headers.set("X-SITE", "1");
            }
            HttpEntity<String> entity = new HttpEntity<>(headers);
            String url = "/xneo-console/user/commonConfig?productType=1";
            ParameterizedTypeReference<ResultCoat<UserConfigResponse>> type = new ParameterizedTypeReference<>() {
            };
            ResponseEntity<ResultCoat<UserConfigResponse>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
            ResultCoat<UserConfigResponse> result = response.getBody();
            if (!result.isSuccess()) {
                return null;
            }
            ResultSweater<UserConfigResponse> sweater = result.getData();
            if (!sweater.isSuccess()) {
                return null;
            }
            return sweater.getData();
        } catch (Exception ex) {
            log.error("obtain userConfig from xneo-console error {}", ex.getMessage());
            return null;
        }
    }

    /**
     * 获取客户端日志上传信息
     */
    public UploadClientLogResponse uploadClientLog(UploadClientLogRequest request) {
        // The body is read directly as UploadClientLogResponse, with no ResultCoat envelope.
        // Non-2xx statuses and exceptions both yield null.
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            headers.set("content-type", "application/json");
            if(GlobalConfig.isOversea()){
                headers.set("X-SITE", "1");
            }
            // fileSize and fileName are passed as URI variables, so they are encoded as query values.
            String url = "/xneo-console/client/log/upload?fileSize={fileSize}&fileName={fileName}";
            log.info("上传客户端日志 url: {}", url);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            ParameterizedTypeReference<UploadClientLogResponse> type = new ParameterizedTypeReference<>() {
            };
            // The two trailing arguments fill {fileSize} and {fileName} in order, so swapping them
            // would swap the query values.
            ResponseEntity<UploadClientLogResponse> response = restTemplate.exchange(url, HttpMethod.GET, entity, type,
                    request.getFileSize(), request.getFileName());
            log.info("上传客户端日志 响应状态码: {},响应体: {}", response.getStatusCode(), response.getBody());
            if (!response.getStatusCode().is2xxSuccessful()) {
                return null;
            }
            return response.getBody();
        } catch (Exception e) {
            log.error("上传客户端日志 异常", e);
            return null;
        }
    }
}
