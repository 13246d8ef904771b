/*
 * Opens one server-sent event stream per request and sends a CONNECTED greeting. The emitter stays
 * registered in SseUserUtils under the request's user id until the stream completes. A second GET
 * endpoint passes a query value to SoftwareUtils.installPath.
 */
package com.fenvitor.web.controller;

import com.fenvitor.infra.resolve.SoftwareUtils;
import com.fenvitor.infra.utils.SseUserUtils;
import com.fenvitor.web.controller.model.SseRequest;

import jakarta.validation.Valid;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@RestController
@RequestMapping("/util")
public class SseController {
    private final static Logger log = LoggerFactory.getLogger(SseController.class);

    @Autowired
    private SseUserUtils sseUserUtils;

    // 建立 SSE 连接
    @GetMapping("/sse")
    public SseEmitter handleSse(@Valid SseRequest sseRequest) {
        // Long.MAX_VALUE as the timeout keeps the stream from expiring on its own.
        SseEmitter emitter = new SseEmitter(Long.MAX_VALUE);
        try {
            emitter.send(SseEmitter.event().name("CONNECTED").data("Server connected at " + System.currentTimeMillis()));
        } catch (IOException e) {
            // If the greeting cannot be sent, the emitter is completed and returned before
            // registration, so the user is never registered and no completion callback is
            // attached.
            emitter.complete();
            return emitter;
        }

        log.info("SSE open for user: {}", sseRequest.getUserId());

        sseUserUtils.registerUser(sseRequest.getUserId(), emitter);

        // 监听断开
        emitter.onCompletion(() ->{
            log.info("SSE closed for user: {}", sseRequest.getUserId());
            // Unregisters with the same user id and emitter instance that were passed to
            // registerUser.
            sseUserUtils.unregisterUser(sseRequest.getUserId(), emitter);
        });

        return emitter;
    }

    @GetMapping("/test")
    public void test(@RequestParam String v) {
        // The endpoint returns an empty body whatever installPath does.
        SoftwareUtils.installPath(v);
    }
}
