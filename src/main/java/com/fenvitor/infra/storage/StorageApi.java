/*
 * Uploads a local file to an object-storage host as a signed multipart/form-data POST. The
 * constructor builds one RestTemplate with TLSv1.2 and fixed timeouts, and every upload reuses it.
 * uploadFile turns the host into a URL, has buildRequestBody assemble the form fields and file
 * part, posts them, and logs the outcome without returning it.
 */
package com.fenvitor.infra.storage;

import com.fenvitor.infra.api.support.SimpleClientHttpsRequestFactory;
import com.fenvitor.infra.storage.supports.UploadFileRequest;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.boot.ssl.SslBundleKey;
import org.springframework.boot.ssl.SslOptions;
import org.springframework.boot.ssl.SslStoreBundle;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Component
public class StorageApi {

    private static final Logger log = LoggerFactory.getLogger(StorageApi.class);


    /**
     * Built once in the constructor and shared by every call to uploadFile. Nothing reassigns it
     * afterwards.
     */
    private RestTemplate restTemplate;

    public StorageApi() {
        try {
            SimpleClientHttpsRequestFactory requestFactory = new SimpleClientHttpsRequestFactory();
            // No key or trust stores are given, only the TLSv1.2 protocol, and the request factory
            // receives this bundle for its HTTPS connections.
            SslBundle sslBundle = SslBundle.of(SslStoreBundle.NONE, SslBundleKey.NONE, SslOptions.NONE, "TLSv1.2");
            requestFactory.setSslBundle(sslBundle);
            // Connecting may take up to 5 seconds and each read up to 10. The supplier returns the
            // same factory instance on every call.
            this.restTemplate = new RestTemplateBuilder()
                    .setConnectTimeout(Duration.ofSeconds(5))
                    .setReadTimeout(Duration.ofSeconds(10))
                    .requestFactory(() -> requestFactory)
                    .build();

        } catch (Exception e) {
            // Any failure is rethrown unchecked, so Spring fails to create the bean rather than
            // holding one without a RestTemplate.
            throw new RuntimeException("创建RestTemplate失败：SSL上下文初始化异常", e);
        }
    }


    /**
     * The request must carry a host and a file, because both are dereferenced before anything is
     * sent. With the default error handler, 4xx and 5xx responses come back from exchange as
     * exceptions, so the else branch below only sees other non-2xx codes such as 3xx.
     */
    public void uploadFile(UploadFileRequest request) {
        String uploadUrl = buildUploadUrl(request.getHost());
        log.info("开始上传文件到对象存储: {}, 文件: {}", uploadUrl, request.getFile().getName());

        // 构建multipart/form-data请求体
        MultiValueMap<String, Object> body = buildRequestBody(request);

        // 构建请求头
        HttpHeaders headers = new HttpHeaders();
        // Only the media type is set here. The form converter writing the MultiValueMap body adds
        // the boundary parameter.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);

        // 构建请求实体
        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<>(body, headers);

        // 发送请求
        ResponseEntity<String> response = restTemplate.exchange(
                uploadUrl,
                HttpMethod.POST,
                requestEntity,
                String.class
        );

        // 处理响应
        if (response.getStatusCode().is2xxSuccessful()) {
            log.info("文件上传成功");
        } else {
            log.error("文件上传失败: {}, 响应: {}",
                    response.getStatusCode(), response.getBody());
        }
    }

    /**
     * LinkedMultiValueMap keeps insertion order, so the signed policy fields are written first and
     * the file part last.
     */
    private static MultiValueMap<String, Object> buildRequestBody(UploadFileRequest request) {
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

// 添加参数
        body.add("key", request.getObjectName());
        body.add("policy", request.getPolicy());
        body.add("AccessKeyId", request.getAccessKeyId());
        body.add("signature", request.getSignature());
        // The expire field is omitted when it is null or blank. For example, "  " trims to empty
        // and is not sent.
        if (request.getExpire() != null && !request.getExpire().trim().isEmpty()) {
            body.add("expire", request.getExpire());
        }

        // 添加文件
        body.add("file", new FileSystemResource(request.getFile()));
        return body;
    }

    private String buildUploadUrl(String host) {
        if (host.startsWith("http://") || host.startsWith("https://")) {
            return host;
        }
        return "https://" + host;
    }
}
