/*
 * Wraps the renderhippo HTTP endpoints on one configured root address. It reads job detail and
 * downloadable data, creates orders and resolve jobs, submits and starts render groups, and
 * reports upload progress, analysis results and operation records. Every call unwraps a two-level
 * envelope: it checks the outer ResultCoat success flag, then reads the inner ResultSweater flag
 * or data. The two read methods retry through the shared RetryTemplate and store results in Guava
 * caches, using a lock and a second cache check; the write methods send once and turn each failure
 * into a message on the returned object, or into a log line for the void ones. Reads get a token
 * from an AuthTokenProvider on each attempt, most writes read StaticObjects.authToken, and
 * addOperationRecord takes ApiHelper.defaultHeaders.
 */
package com.fenvitor.infra.api.hippo;

import com.fenvitor.infra.api.ApiHelper;
import com.fenvitor.infra.api.AuthTokenProvider;
import com.fenvitor.infra.api.hippo.supports.AnalysisResultJobRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOperationRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOrderRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOrderResponse;
import com.fenvitor.infra.api.hippo.supports.CreateResolveJobRequest;
import com.fenvitor.infra.api.hippo.supports.CreateResolveJobResponse;
import com.fenvitor.infra.api.hippo.supports.ResultCoat;
import com.fenvitor.infra.api.hippo.supports.ResultSweater;
import com.fenvitor.infra.api.hippo.supports.StartRenderJobRequest;
import com.fenvitor.infra.api.hippo.supports.StartRenderResult;
import com.fenvitor.infra.api.hippo.supports.SubmitJobRequest;
import com.fenvitor.infra.api.hippo.supports.SubmitJobResult;
import com.fenvitor.infra.api.hippo.supports.SyncUploadProgressRequest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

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
public class HippoApi {
    private static final Logger log = LoggerFactory.getLogger(HippoApi.class);

    /**
     * Built with a root URI, so the relative paths passed to exchange, such as
     * "/renderhippo/jobs", resolve against the configured platform address.
     */
    private RestTemplate restTemplate;
    private RetryTemplate retryTemplate;
    /**
     * Keyed by jobId. Expiry counts from the last access, so a job read at least once every 36
     * hours stays cached. Only non-null results are put, so a job whose detail came back empty is
     * fetched again on the next call.
     */
    private final Cache<Long, MissionDetail> cache = CacheBuilder.newBuilder().expireAfterAccess(36, TimeUnit.HOURS).build();
    /**
     * Keyed by "taskId:jobId", so the same jobId under two task ids is fetched and cached twice.
     * Entries expire one hour after their last read.
     */
    private final Cache<String, MissionDownloadable> downloadableCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();

    /**
     * The address falls back to the default in the placeholder when platform.address is not set.
     */
    public HippoApi(RestTemplateBuilder builder,
                    @Value("${platform.address:https://gw.hosting.example}") String address) {
        // One attempt can take up to 5 s to connect plus 60 s to read. With three attempts and the
        // fixed pauses between them, one uncached lookup can hold its lock for more than three
        // minutes.
        restTemplate = builder.rootUri(address).setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofSeconds(60)).build();

        retryTemplate = new RetryTemplate();
        // Every exception thrown from the callback is retried, up to three attempts in all; the
        // last failure is then thrown to the caller.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(3));
        // A FixedBackOffPolicy built with no arguments waits its default fixed period, one second,
        // between attempts.
        retryTemplate.setBackOffPolicy(new FixedBackOffPolicy());
    }

    /**
     * One lock serves every jobId, so a slow or retrying fetch for one job blocks lookups of all
     * uncached jobs until its attempts end. Cached reads do not take the lock.
     */
    ReentrantLock missionDetailLock = new ReentrantLock();

    /**
     * Returns cached detail when present. Otherwise it locks, checks the cache again so that
     * threads which waited reuse the value the first thread fetched, and fetches through
     * missionDetail0. It returns null when the server reports success but sends no data. After
     * three failed attempts the exception reaches the caller, and the finally block still releases
     * the lock.
     */
    public MissionDetail missionDetail(Long jobId) {
        log.info("call hippo get mission [{}] detail", jobId);
        MissionDetail missionDetail = cache.getIfPresent(jobId);
        if (missionDetail == null) {
            try {
                missionDetailLock.lock();
                // This second check inside the lock stops each waiting thread from sending its own
                // request for a job another thread has just cached.
                missionDetail = cache.getIfPresent(jobId);
                if (missionDetail == null) {
                    missionDetail = missionDetail0(jobId);
                    // Guava caches reject null values, so an empty result is returned without
                    // being stored.
                    if (missionDetail != null) {
                        log.info("call hippo get mission [{}] detail {}", jobId, missionDetail);
                        cache.put(jobId, missionDetail);
                    }
                }
            } finally {
                missionDetailLock.unlock();
            }
        }
        return missionDetail;
    }

    /**
     * Fetches the detail without the cache and retries by exception only. One provider serves all
     * attempts, but get() is called again inside the callback, so each attempt asks it for a
     * token.
     */
    MissionDetail missionDetail0(Long jobId) {
        AuthTokenProvider authTokenProvider = new AuthTokenProvider();

        return retryTemplate.execute(context -> {
            String authToken = authTokenProvider.get();
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("X-AUTH-TOKEN", authToken);
                headers.set("appname", "xneo-desk");
                // The X-SITE header is added only when GlobalConfig reports the oversea setting;
                // otherwise the request carries just the token and appname headers.
                if (GlobalConfig.isOversea()) {
                    headers.set("X-SITE", "1");
                }

                // A GET with a null body, so the entity carries only the headers.
                HttpEntity<Map<String, Object>> entity = new HttpEntity<>(null, headers);
                // jobId is concatenated directly, so a null jobId produces the path
                // "/renderhippo/groups/null".
                String url = "/renderhippo/groups/" + jobId;
                // An anonymous subclass keeps the full generic type, so the JSON body is bound to
                // ResultCoat holding MissionDetail rather than to raw maps.
                ParameterizedTypeReference<ResultCoat<MissionDetail>> type = new ParameterizedTypeReference<ResultCoat<MissionDetail>>() {
                };
                ResponseEntity<ResultCoat<MissionDetail>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
                ResultCoat<MissionDetail> result = response.getBody();
                // Outer failure is thrown and so retried. Outer success with null inner data is
                // only logged and falls through to return null with no further attempt. The inner
                // success flag is not checked here; non-null data alone counts as a result.
                if (result.isSuccess()) {
                    ResultSweater<MissionDetail> sweater = result.getData();
                    MissionDetail data = sweater.getData();
                    if(data!=null){
                        return data;
                    }else{
                        log.error("call hippo get mission null [{}] message {}", jobId, sweater.getMsg());
                    }
                } else {
                    throw new RuntimeException(result.getMessage());
                }
            } catch (Exception ex) {
                log.error("call hippo get mission [{}] detail error {}", jobId, ex.getMessage());
                // A RuntimeException is rethrown as is and a checked one is wrapped, so the lambda
                // can throw it. Either way RetryTemplate counts the attempt as failed.
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                } else {
                    throw new RuntimeException(ex);
                }
            }

            // Reached only when the outer envelope succeeded and the inner data was null.
            return null;
        });
    }

    ReentrantLock missionDownloadableLock = new ReentrantLock();

    /**
     * taskId forms part of the cache key only and is never sent to the server. For example, taskId
     * "t1" and jobId 42 give the key "t1:42". The flow matches missionDetail but uses its own
     * lock, so detail and downloadable lookups do not block each other.
     */
    public MissionDownloadable missionDownloadable(String taskId, Long jobId) {
        log.info("call hippo get mission Downloadable [{}] detail", jobId);
        String key = taskId + ":" + jobId;
        MissionDownloadable missionDownloadable = downloadableCache.getIfPresent(key);
        if (missionDownloadable == null) {
            try {
                missionDownloadableLock.lock();
                missionDownloadable = downloadableCache.getIfPresent(key);
                if (missionDownloadable == null) {
                    missionDownloadable = missionDownloadable0(jobId);
                    if (missionDownloadable != null) {
                        downloadableCache.put(key, missionDownloadable);
                    }
                }
            } finally {
                missionDownloadableLock.unlock();
            }
        }
        return missionDownloadable;
    }

    /**
     * Public and uncached, so calling it directly skips both the cache and the lock. Its retry and
     * null handling match missionDetail0.
     */
    public MissionDownloadable missionDownloadable0(Long jobId) {
        AuthTokenProvider authTokenProvider = new AuthTokenProvider();
        return retryTemplate.execute(context -> {
            String authToken = authTokenProvider.get();
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("X-AUTH-TOKEN", authToken);
                headers.set("appname", "xneo-desk");

                if (GlobalConfig.isOversea()) {
                    headers.set("X-SITE", "1");
                }

                HttpEntity<Map<String, Object>> entity = new HttpEntity<>(null, headers);
                // recordOperation is always sent as 0 by this method.
                String url = "/renderhippo/sub_missions/downloadable?id=" + jobId + "&recordOperation=0";
                ParameterizedTypeReference<ResultCoat<MissionDownloadable>> type = new ParameterizedTypeReference<ResultCoat<MissionDownloadable>>() {
                };
                ResponseEntity<ResultCoat<MissionDownloadable>> response = restTemplate.exchange(url, HttpMethod.GET, entity, type);
                ResultCoat<MissionDownloadable> result = response.getBody();
                if (result.isSuccess()) {
                    ResultSweater<MissionDownloadable> sweater = result.getData();
                    MissionDownloadable data = sweater.getData();
                    if(data!=null){
                        return data;
                    }else{
                        log.error("call hippo get mission Downloadable null [{}] message {}", jobId, sweater.getMsg());
                    }
                } else {
                    throw new RuntimeException(result.getMessage());
                }
            } catch (Exception ex) {
                log.error("call hippo get mission Downloadable [{}] detail error {}", jobId, ex.getMessage());
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                } else {
                    throw new RuntimeException(ex);
                }
            }
            // Returns null only when the outer envelope succeeded and the inner data was null;
            // that outcome is not retried.
            return null;
        });
    }

    /**
     * Makes a single POST with no retry and never throws. result becomes true only when both
     * envelope flags succeed. Otherwise message holds the outer message, the inner msg, or "EX:"
     * followed by the message of any exception caught in the block.
     */
    public CreateOrderResponse createOrder(CreateOrderRequest request) {
        CreateOrderResponse res = new CreateOrderResponse();
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }

            HttpEntity<CreateOrderRequest> entity = new HttpEntity<CreateOrderRequest>(request, headers);
            String url = "/renderhippo/orders";
            ParameterizedTypeReference<ResultCoat<CreateOrderResponse>> type = new ParameterizedTypeReference<ResultCoat<CreateOrderResponse>>() {
            };
            ResponseEntity<ResultCoat<CreateOrderResponse>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
            ResultCoat<CreateOrderResponse> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<CreateOrderResponse> sweater = result.getData();
                if (sweater.isSuccess()) {
                    CreateOrderResponse data = sweater.getData();
                    // Copies the server fields onto the locally created response, so the result
                    // and message fields are always the ones this method sets.
                    res.setOrderId(data.getOrderId());
                    res.setNumber(data.getNumber());
                    res.setAccountId(data.getAccountId());
                    res.setAccountName(data.getAccountName());
                    res.setFarmId(data.getFarmId());
                    res.setCode(data.getCode());
                    res.setResult(true);
                    res.setCode(data.getCode());
                } else {
                    res.setMessage(sweater.getMsg());
                }
            } else {
                res.setMessage(result.getMessage());
            }
        } catch (Exception ex) {
            log.error("call hippo create order error {}", ex.getMessage());
            res.setMessage("EX:" + ex.getMessage());
        }
        return res;
    }

    /**
     * Makes a single POST to /renderhippo/jobs with the same two-level checks as createOrder. Here
     * the code comes from the inner ResultSweater, while createOrder takes it from the returned
     * data.
     */
    public CreateResolveJobResponse createResolveJob(CreateResolveJobRequest request) {
        CreateResolveJobResponse res = new CreateResolveJobResponse();
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");
            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }

            HttpEntity<CreateResolveJobRequest> entity = new HttpEntity<CreateResolveJobRequest>(request, headers);
            String url = "/renderhippo/jobs";
            ParameterizedTypeReference<ResultCoat<CreateResolveJobResponse>> type = new ParameterizedTypeReference<ResultCoat<CreateResolveJobResponse>>() {
            };
            ResponseEntity<ResultCoat<CreateResolveJobResponse>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
            ResultCoat<CreateResolveJobResponse> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<CreateResolveJobResponse> sweater = result.getData();
                if (sweater.isSuccess()) {
                    CreateResolveJobResponse data = sweater.getData();
                    res.setResult(true);
                    res.setId(data.getId());
                    res.setGroupId(data.getGroupId());
                    res.setCode(sweater.getCode());
                } else {
                    res.setMessage(sweater.getMsg());
                }
            } else {
                // Unlike createOrder, an outer failure is also logged before it is copied into the
                // message.
                log.error("call hippo create Resolve Job failure {}", result.getMessage());
                res.setMessage(result.getMessage());
            }
        } catch (Exception ex) {
            log.error("call hippo create Resolve Job error {}", ex.getMessage());
            res.setMessage("EX:" + ex.getMessage());
        }
        return res;
    }

    /**
     * Sends the group as a PUT and reads only the two success flags. Any data in the response is
     * ignored.
     */
    public SubmitJobResult submitJob(SubmitJobRequest request) {
        SubmitJobResult submitJobResult = new SubmitJobResult();
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");

            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }

            HttpEntity<SubmitJobRequest> entity = new HttpEntity<SubmitJobRequest>(request, headers);
            String url = "/renderhippo/groups";
            ParameterizedTypeReference<ResultCoat<SubmitJobResult>> type = new ParameterizedTypeReference<ResultCoat<SubmitJobResult>>() {
            };
            ResponseEntity<ResultCoat<SubmitJobResult>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);
            ResultCoat<SubmitJobResult> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<SubmitJobResult> sweater = result.getData();
                if (sweater.isSuccess()) {
                    submitJobResult.setResult(true);
                } else {
                    log.error("call hippo submit Job failure {} ", sweater);
                    submitJobResult.setMessage(sweater.getMsg());
                }
            } else {
                log.error("call hippo submit Job failure {}", result);
                submitJobResult.setMessage(result.getMessage());
            }
        } catch (Exception ex) {
            // The exception is passed as the last argument with no placeholder, so SLF4J logs its
            // stack trace. The other methods log only its message.
            log.error("call hippo submit Job error", ex);
            submitJobResult.setMessage("EX:" + ex.getMessage());
        }
        return submitJobResult;
    }

    /**
     * POSTs to /renderhippo/groups/layer. The wildcard type works because only the success flags
     * and messages are read.
     */
    public StartRenderResult startRender(StartRenderJobRequest request) {
        StartRenderResult startRenderResult = new StartRenderResult();
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");

            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }

            HttpEntity<StartRenderJobRequest> entity = new HttpEntity<StartRenderJobRequest>(request, headers);
            String url = "/renderhippo/groups/layer";
            // With a wildcard element type, the inner data is bound without a target class; this
            // code never reads it.
            ParameterizedTypeReference<ResultCoat<?>> type = new ParameterizedTypeReference<ResultCoat<?>>() {
            };
            ResponseEntity<ResultCoat<?>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
            ResultCoat<?> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<?> sweater = result.getData();
                if (sweater.isSuccess()) {
                    log.info("call hippo StartRender Job success {} ", request);
                    startRenderResult.setResult(true);
                } else {
                    log.error("call hippo StartRender Job failure {} ", sweater);
                    startRenderResult.setMessage(sweater.getMsg());
                }
            } else {
                log.error("call hippo StartRender Job failure {}", result);
                startRenderResult.setMessage(result.getMessage());
            }
        } catch (Exception ex) {
            log.error("call hippo StartRender Job error {}", ex.getMessage());
            startRenderResult.setMessage("EX:" + ex.getMessage());
        }
        return startRenderResult;
    }

    /**
     * Returns nothing and catches every exception, so callers cannot tell whether the progress
     * update reached the server; each outcome is only logged.
     */
    public void syncUploadProgress(SyncUploadProgressRequest request) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "xneo-desk");

            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }

            HttpEntity<SyncUploadProgressRequest> entity = new HttpEntity<SyncUploadProgressRequest>(request, headers);
            String url = "/renderhippo/groups/transmission";
            ParameterizedTypeReference<ResultCoat<?>> type = new ParameterizedTypeReference<ResultCoat<?>>() {
            };
            ResponseEntity<ResultCoat<?>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);
            ResultCoat<?> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<?> sweater = result.getData();
                if (sweater.isSuccess()) {
                    log.info("call hippo syncUploadProgress Job success {} ", request);
                } else {
                    log.error("call hippo syncUploadProgress Job failure {} ", sweater);
                }
            } else {
                log.error("call hippo syncUploadProgress Job failure {}", result);
            }
        } catch (Exception ex) {
            log.error("call hippo syncUploadProgress Job error {}", ex.getMessage());
        }
    }

    /**
     * PUTs to the same /renderhippo/jobs path that createResolveJob POSTs to; the HTTP method
     * tells the two requests apart. This method sends appname "desk" where the others send
     * "xneo-desk". As in syncUploadProgress, each outcome is only logged.
     */
    public void analysisResult(AnalysisResultJobRequest request) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-AUTH-TOKEN", StaticObjects.authToken);
            headers.set("appname", "desk");
            if (GlobalConfig.isOversea()) {
                headers.set("X-SITE", "1");
            }

            HttpEntity<AnalysisResultJobRequest> entity = new HttpEntity<AnalysisResultJobRequest>(request, headers);
            String url = "/renderhippo/jobs";
            ParameterizedTypeReference<ResultCoat<?>> type = new ParameterizedTypeReference<ResultCoat<?>>() {
            };
            ResponseEntity<ResultCoat<?>> response = restTemplate.exchange(url, HttpMethod.PUT, entity, type);
            ResultCoat<?> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<?> sweater = result.getData();
                if (sweater.isSuccess()) {
                    log.error("call hippo analysisResult Job success {} ", request);
                } else {
                    log.error("call hippo analysisResult Job failure {} ", sweater);
                }
            } else {
                log.error("call hippo analysisResult Job failure {}", result);
            }
        } catch (Exception ex) {
            log.error("call hippo analysisResult Job error {}", ex.getMessage());
        }
    }

    /**
     * Headers come from ApiHelper.defaultHeaders and are not built here. The token and X-SITE
     * lines the other methods set inline are not applied in this method. Results are reported only
     * through the log.
     */
    public void addOperationRecord(CreateOperationRequest request) {
        try {
            HttpHeaders headers = ApiHelper.defaultHeaders();
            HttpEntity<CreateOperationRequest> entity = new HttpEntity<CreateOperationRequest>(request, headers);
            String url = "/renderhippo/c_missions/operation";
            ParameterizedTypeReference<ResultCoat<?>> type = new ParameterizedTypeReference<ResultCoat<?>>() {
            };
            ResponseEntity<ResultCoat<?>> response = restTemplate.exchange(url, HttpMethod.POST, entity, type);
            ResultCoat<?> result = response.getBody();
            if (result.isSuccess()) {
                ResultSweater<?> sweater = result.getData();
                if (sweater.isSuccess()) {
                    log.error("call hippo add operation record success {} ", request);
                } else {
                    log.error("call hippo add operation record failure {} ", sweater);
                }
            } else {
                log.error("call hippo add operation record failure {}", result);
            }
        } catch (Exception ex) {
            log.error("call hippo add operation record error {}", ex.getMessage());
        }
    }
}
