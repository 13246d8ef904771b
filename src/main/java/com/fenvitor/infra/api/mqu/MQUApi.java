/*
 * Polls and acknowledges messages from a message service through the platform gateway. Every
 * response is wrapped twice, an outer ResultCoat and an inner ResultSweater, and both must report
 * success. queryMessages tries once and returns null on any failure. ack loops until the
 * acknowledgement succeeds, pausing 30 seconds between attempts. Both calls use the same URL
 * constant, with the message id appended for ack, and the headers from ApiHelper.defaultHeaders.
 */
package com.fenvitor.infra.api.mqu;

import com.fenvitor.infra.api.ApiHelper;
import com.fenvitor.infra.api.mqu.supports.Message;
import com.fenvitor.infra.api.hippo.supports.ResultCoat;
import com.fenvitor.infra.api.hippo.supports.ResultSweater;
import com.fenvitor.infra.utils.BlockUtils;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class MQUApi {

    private static final Logger log = LoggerFactory.getLogger(MQUApi.class);

    /**
     * Built once in the constructor and reused by both calls.
     */
    private RestTemplate restTemplate;

    /**
     * Base path with its fixed query string; ack appends "&id=" plus the message id, so the query
     * parameters stay in one place.
     */
    static String URL = "/rendermqu/messages?product=1&event=directional";

    /**
     * The address comes from the platform.address property, falling back to the gateway default.
     * Timeouts are 5 seconds to connect and 60 seconds to read.
     */
    public MQUApi(RestTemplateBuilder restTemplateBuilder,
                  @Value("${platform.address:https://gw.service.example}") String address) {
        this.restTemplate = restTemplateBuilder.rootUri(address).setConnectTimeout(Duration.ofSeconds(5))
                .setReadTimeout(Duration.ofSeconds(60)).build();
    }

    /**
     * Returns the inner message list only when the HTTP status is 2xx and both the outer and inner
     * results report success. Every other case, including exceptions, is logged and yields null.
     */
    public List<Message> queryMessages() {
        try {
            HttpHeaders headers = ApiHelper.defaultHeaders();
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(null, headers);
            ParameterizedTypeReference<ResultCoat<List<Message>>> ptr = new ParameterizedTypeReference<>() {
            };
            ResponseEntity<ResultCoat<List<Message>>> result =
                    restTemplate.exchange(URL, HttpMethod.GET, entity, ptr);
            HttpStatusCode statusCode = result.getStatusCode();
            // A non-2xx status that does not throw skips both checks and falls through to null
            // without a log line.
            if (statusCode != null && statusCode.is2xxSuccessful()) {
                ResultCoat<List<Message>> body = result.getBody();
                if (body.isSuccess()) {
                    ResultSweater<List<Message>> data = body.getData();
                    if (data.isSuccess()) {
                        return data.getData();
                    } else {
                        log.error("call MQU get messages error {}", data.getMsg());
                    }
                } else {
                    log.error("call MQU get messages error {}", body.getMessage());
                }
            }
        } catch (Exception ex) {
            log.error("call MQU get messages error", ex);
        }
        return null;
    }

    /**
     * Blocks the calling thread until the acknowledgement succeeds, with no limit on attempts; an
     * exception or either failure flag leads to another try.
     */
    public void ack(Long id) {
        log.info("ack {}", id);
        while (true) {
            try {
                HttpHeaders headers = ApiHelper.defaultHeaders();
                HttpEntity<Map<String, Object>> entity = new HttpEntity<>(null, headers);
                ParameterizedTypeReference<ResultCoat<List<Message>>> ptr = new ParameterizedTypeReference<>() {
                };
                ResponseEntity<ResultCoat<List<Message>>> result =
                        restTemplate.exchange(URL + "&id=" + id, HttpMethod.PUT, entity, ptr);
                ResultCoat<List<Message>> body = result.getBody();
                if (body.isSuccess()) {
                    ResultSweater<List<Message>> data = body.getData();
                    if (data.isSuccess()) {
                        log.info("ack success {}", id);
                        return;
                    } else {
                        log.error("call MQU ack messages error {}", data.getMsg());
                    }
                } else {
                    log.error("call MQU ack messages error {}", body.getMessage());
                }
            } catch (Exception ex) {
                log.error("call MQU get messages error", ex);
            }
            // Reached only after a failed attempt, since success returns from inside the loop; the
            // 30-second wait spaces out the retries.
            BlockUtils.sleep(30000L);
        }
    }
}
