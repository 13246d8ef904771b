package com.fenvitor.infra.api.xneo;

import com.fenvitor.infra.api.hippo.supports.ResultCoat;
import com.fenvitor.infra.api.hippo.supports.ResultSweater;
import com.fenvitor.infra.conf.GlobalConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * token and getDirRule are retried until they return, so they may block for a while
 */
@Component
public class XneoApi {

    private static final Logger log = LoggerFactory.getLogger(XneoApi.class);

    private RestTemplate restTemplate;

    private RetryTemplate retryTemplate;

    public XneoApi(RestTemplateBuilder builder, @Value("${xneo.address:http://127.0.0.1:46162}") String address) {
        // Relative paths such as /userToken resolve against the configured address, and the short
        // timeouts keep each retried attempt brief.
        this.restTemplate = builder.rootUri(address).setConnectTimeout(Duration.ofSeconds(1)).setReadTimeout(Duration.ofSeconds(5)).build();
        retryTemplate = new RetryTemplate();
        // Integer.MAX_VALUE attempts makes retrying effectively unbounded. A SimpleRetryPolicy
        // built this way retries on any exception, so execute ends only when a callback returns.
        retryTemplate.setRetryPolicy(new SimpleRetryPolicy(Integer.MAX_VALUE));
        // No period is set, so the policy's default pause of one second applies between attempts.
        FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
        retryTemplate.setBackOffPolicy(fixedBackOffPolicy);
    }

    public String token(final String userId) {
        log.info("obtain x-auth-token from xneo.exe");
        // Each attempt builds a fresh GET with the userId header and returns the raw response body
        // as the token.
        String token = retryTemplate.execute((RetryCallback<String, RuntimeException>) context -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("userId", userId);
                HttpEntity<String> entity = new HttpEntity<>(headers);
                ResponseEntity<String> response = restTemplate.exchange("/userToken", HttpMethod.GET, entity, String.class);
                return response.getBody();
            } catch (Exception ex) {
                log.error("obtain x-auth-token from xneo.exe error {}", ex.getMessage());
                // Rethrowing is what drives the retry. A RuntimeException passes through
                // unchanged, and a checked one is wrapped because the callback is typed to throw
                // only RuntimeException.
                if (ex instanceof RuntimeException) {
                    throw ex;
                } else {
                    throw new RuntimeException(ex);
                }
            }
        });
        log.info("obtain x-auth-token from xneo.exe success");
        return token;
    }

    /**
     * Shorter form that passes null speed and uploadSize, so neither key is sent in the body.
     */
    public boolean updateProgress(final String userId, final String id, final Integer state, final int completeNumber, final int totalNumber) {
        if(GlobalConfig.isPartner){
            return true;
        }
        return updateProgress(userId, id, state, completeNumber, totalNumber, null, null);
    }

    /**
     * Sends one PUT to /resolve with a map of id, state and the complete/total counts, adding
     * speed and uploadSize only when non-null. For example, speed 2048 with uploadSize null gives
     * a body without uploadSize. Any exception is logged and turned into false, including the one
     * RestTemplate's default handler raises on a 4xx or 5xx status.
     */
    public boolean updateProgress(final String userId, final String id, final Integer state, final int completeNumber, final int totalNumber,
            final Long speed, final Long uploadSize) {
        if(GlobalConfig.isPartner){
            return true;
        }
        log.info("update progress");
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("userId", userId);
            Map<String, Object> body = new HashMap<>();
            body.put("id", id);
            body.put("state", state);
            body.put("completeNumber", completeNumber);
            body.put("totalNumber", totalNumber);
            if (speed != null) {
                body.put("speed", speed);
            }
            if (uploadSize != null) {
                body.put("uploadSize", uploadSize);
            }
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);
            ResponseEntity<String> exchange = restTemplate.exchange("/resolve", HttpMethod.PUT, entity, String.class);
            return exchange.getStatusCode().is2xxSuccessful();
        } catch (Exception ex) {
            log.error("call xneo.exe update progress error {}", ex.getMessage());
            return false;
        }
    }

    /**
     * Reads the rule from the nested ResultCoat/ResultSweater envelope and returns the inner data
     * when the inner result reports success.
     */
    public String getDirRule(final String taskId, final Integer softwareType) {
        log.info("get rule from xneo.exe");
        String rule = retryTemplate.execute((RetryCallback<String, RuntimeException>) context -> {
            try {

                HttpHeaders headers = new HttpHeaders();
                headers.set("userId", GlobalConfig.currentUserId);
                HttpEntity<String> entity = new HttpEntity<>(headers);
                ParameterizedTypeReference<ResultCoat<String>> type = new ParameterizedTypeReference<>() {
                };
                // taskId and softwareType are concatenated into the query string without encoding,
                // so a null softwareType is sent as the text null.
                ResponseEntity<ResultCoat<String>> response = restTemplate.exchange(
                    "/config/common/dirRule?taskId=" + taskId + "&softwareType=" + softwareType, HttpMethod.GET, entity, type);
                ResultCoat<String> result = response.getBody();
                log.info("get rule from xneo.exe success result:{}", result);
                ResultSweater<String> sweater = result.getData();
                log.info("get rule from xneo.exe success sweater:{}", sweater);
                if (!sweater.isSuccess()) {
                    return "";
                }
                return sweater.getData();
            } catch (Exception ex) {
                // Every failure, including a null body that throws on getData, is turned into an
                // empty string. The callback therefore returns on its first attempt.
                log.error("get rule from xneo.exe error {}", ex.getMessage());
                return "";
            }
        });
        log.info("get rule from xneo.exe success rule:{}", rule);
        return rule;
    }

}
