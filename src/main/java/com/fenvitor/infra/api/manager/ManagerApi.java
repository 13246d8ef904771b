/*
 * Fetches transporter lists and network-connect data from a manager service over REST, sending the
 * caller's JWT in the X-JWT-TOKEN header on every request. The constructor binds one RestTemplate
 * to the given root address and sets up one RetryTemplate. transporterInformation runs its request
 * inside that retry template and keeps trying until it gets a usable answer.
 * transporterInformationOnce and networkConnect make a single attempt and return null on any
 * failure. Both transporter methods narrow the list the same way: entries of the configured
 * transfer channel group first, otherwise group 1, otherwise the whole list.
 */
package com.fenvitor.infra.api.manager;

import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.api.transporter.supports.NetworkConnectResponse;
import com.fenvitor.infra.conf.GlobalConfig;

import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.web.client.RestTemplate;

public class ManagerApi {

    private static final Logger log = LoggerFactory.getLogger(ManagerApi.class);

    /**
     * Shared by all three calls; the paths they pass are relative and resolve against the root URI
     * given to the constructor.
     */
    private RestTemplate restTemplate;
    private RetryTemplate retryTemplate;

    public ManagerApi(String address) {
        RestTemplateBuilder restTemplateBuilder = new RestTemplateBuilder();
        // A connection must open within 20 seconds and a response must arrive within 120 seconds,
        // or the call throws.
        this.restTemplate = restTemplateBuilder.rootUri(address).setConnectTimeout(Duration.ofSeconds(20)).setReadTimeout(Duration.ofSeconds(120)).build();

        this.retryTemplate = new RetryTemplate();

        // With Integer.MAX_VALUE attempts and the policy's default retryable exception set,
        // retrying in effect never stops, so transporterInformation can block its caller for as
        // long as the manager is unreachable or keeps reporting failure.
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(Integer.MAX_VALUE);
        this.retryTemplate.setRetryPolicy(retryPolicy);

        // No period is set, so the policy's default fixed pause applies between attempts.
        FixedBackOffPolicy backOffPolicy = new FixedBackOffPolicy();
        this.retryTemplate.setBackOffPolicy(backOffPolicy);
    }


    /**
     * Never returns null on failure: every failure path throws inside the callback, and the retry
     * template answers each throw with another attempt.
     */
    public List<TransporterInformation> transporterInformation(String JWTToken) {
        log.info("obtain TransporterInformation from manager");
        List<TransporterInformation> list = retryTemplate.execute((context) -> {
            try {
                HttpHeaders headers = new HttpHeaders();
                headers.set("X-JWT-TOKEN", JWTToken);
                HttpEntity<String> entity = new HttpEntity<>(headers);
                ParameterizedTypeReference<Result<List<TransporterInformation>>> ptr = new ParameterizedTypeReference<>() {
                };
                ResponseEntity<Result<List<TransporterInformation>>> result =
                        restTemplate.exchange("/manager/transport/front?businessClass=1", HttpMethod.GET, entity, ptr);
                Result<List<TransporterInformation>> body = result.getBody();
                // A non-success result is turned into an exception so the retry template counts it
                // as a failed attempt rather than returning it.
                if (!body.isSuccess()) {
                    throw new RuntimeException(body.getMessage());
                }

                List<TransporterInformation> allInformation = body.getData();
                // Example: with groups [1, 1, 3] and transferChannel 3, only the group-3 entry is
                // returned; with transferChannel 5, the two group-1 entries are returned; if
                // neither group 5 nor group 1 is present, the unfiltered list is returned.
                List<TransporterInformation> informationList = allInformation.stream().filter(information -> information.getGroup() == GlobalConfig.transferChannel).toList();
                if (informationList.size() <= 0) {
                    List<TransporterInformation> defaults = allInformation.stream().filter(information -> information.getGroup() == 1).toList();
                    if (defaults.size() <= 0) {
                        return allInformation;
                    }
                    return defaults;
                }
                return informationList;

            } catch (Exception ex) {
                log.error("obtain TransporterInformation from manager error {}", ex.getMessage());
                // The callback is inferred to throw only unchecked exceptions, so checked ones
                // must be wrapped before they can propagate to the retry template.
                if (ex instanceof RuntimeException) {
                    throw ex;
                } else {
                    throw new RuntimeException(ex);
                }
            }

        });
        log.info("obtain TransporterInformation from manager list:{}", list);
        return list;
    }


    /**
     * Sends the same request and applies the same three-step narrowing as transporterInformation,
     * but makes only one attempt. It returns null when the call throws or the result reports
     * failure, so callers must handle null.
     */
    public List<TransporterInformation> transporterInformationOnce(String JWTToken) {
        log.info("obtain transporterInformationOnce from manager");
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-JWT-TOKEN", JWTToken);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            ParameterizedTypeReference<Result<List<TransporterInformation>>> ptr = new ParameterizedTypeReference<>() {
            };
            ResponseEntity<Result<List<TransporterInformation>>> result =
                    restTemplate.exchange("/manager/transport/front?businessClass=1", HttpMethod.GET, entity, ptr);
            Result<List<TransporterInformation>> body = result.getBody();
            if (body.isSuccess()) {
                List<TransporterInformation> allInformation = body.getData();
                List<TransporterInformation> informationList = allInformation.stream().filter(information -> information.getGroup() == GlobalConfig.transferChannel).toList();
                if (informationList.size() > 0) {
                    return informationList;
                }

                List<TransporterInformation> defaults = allInformation.stream().filter(information -> information.getGroup() == 1).toList();
                if (defaults.size() > 0) {
                    return defaults;
                }

                return allInformation;
            } else {
                log.info("obtain transporterInformationOnce from manager error body:{}", body);
            }
        } catch (Exception ex) {
            log.error("obtain transporterInformationOnce from manager error {}", ex.getMessage());
        }
        // Reached only after a logged failure, either a thrown exception or an unsuccessful
        // result.
        return null;
    }


    /**
     * Makes one attempt and returns the data of a successful result. After logging, it returns
     * null for an unsuccessful result or any exception.
     */
    public NetworkConnectResponse networkConnect(String JWTToken) {
        log.info("obtain networkConnect");
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-JWT-TOKEN", JWTToken);
            HttpEntity<String> entity = new HttpEntity<>(headers);
            ParameterizedTypeReference<Result<NetworkConnectResponse>> ptr = new ParameterizedTypeReference<>() {
            };
            ResponseEntity<Result<NetworkConnectResponse>> result =
                    restTemplate.exchange("/manager/user/network/connect", HttpMethod.GET, entity, ptr);
            Result<NetworkConnectResponse> body = result.getBody();
            if (body.isSuccess()) {
                return body.getData();
            } else {
                log.error("obtain networkConnect from manager error body: {}", body);
            }
        } catch (Exception ex) {
            log.error("obtain networkConnect from manager error {}", ex.getMessage());
        }
        return null;
    }


}
