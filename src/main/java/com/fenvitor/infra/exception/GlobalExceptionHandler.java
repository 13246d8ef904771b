/*
 * Turns any BusinessException thrown from a controller into a JSON error body. The body holds the
 * code string and the already resolved message, and is returned with status 500.
 */
package com.fenvitor.infra.exception;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 业务异常转为 500 响应 {"code":"E40001","message":"..."}；其余异常（如参数校验 400）按 Spring 默认处理
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    @ExceptionHandler(BusinessException.class)
    public ResponseEntity<Map<String, Object>> business(BusinessException e) {
        // Logged at warn level with the enum name and the resolved text.
        log.warn("business exception {} {}", e.getResultCode(), e.getMessage());
        Map<String, Object> body = new LinkedHashMap<>();
        // For SUBMIT_FAIL_TASK_NOT_FOUND this writes "E40001", which is the same key the message
        // was resolved from.
        body.put("code", e.getResultCode().stringCode());
        body.put("message", e.getMessage());
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(body);
    }
}
