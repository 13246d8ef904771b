package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.manager.IUploadManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoints to list, retry and abort the files of an upload task. They take the same
 * localhost-only origins as the software endpoints.
 */
@Tag(name = "上传文件")
@RestController
@RequestMapping("upload-file")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
public class UploadFileController {
    private final static Logger log = LoggerFactory.getLogger(UploadFileController.class);

    @Resource
    private IUploadManager iUploadManager;

    @Operation(summary = "列表")
    @GetMapping
    public UploadFileListResponse list(UploadFileListRequest request) {
        return iUploadManager.list(request);
    }

    @Operation(summary = "重新上传")
    @PutMapping("retry")
    public UploadFileRetryResponse retry(@RequestBody @Valid UploadFileRetryRequest request) {
        log.info("retry upload file [{}] of task [{}]", request.getId(), request.getTaskId());

        return iUploadManager.retry(request);
    }

    @Operation(summary = "终止上传")
    @PutMapping("abort")
    public UploadFileAbortResponse abort(@RequestBody @Valid UploadFileAbortRequest request) {
        // The whole ids list is logged, so large batches produce long log lines.
        log.info("abort upload files {} of task [{}]", request.getIds(), request.getTaskId());

        return iUploadManager.abort(request);
    }
}
