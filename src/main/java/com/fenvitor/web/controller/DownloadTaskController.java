/*
 * Exposes the result-download task API under /download-task: starting downloads, listing tasks,
 * pausing, resuming, reprioritizing and deleting them, and previewing results. Each endpoint
 * forwards its bound request straight to IDownloadManager and returns that manager's result
 * unchanged, so the behavior lives there. Spring checks requests marked @Valid before the handler
 * runs, so invalid input is rejected with a client error and never reaches the manager.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.DeleteDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.DownloadJobResultFileResponse;
import com.fenvitor.web.controller.model.FindSonResponse;
import com.fenvitor.web.controller.model.ListDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ListDownloadResultTaskResponse;
import com.fenvitor.web.controller.model.PauseDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PreviewDownloadResultRequest;
import com.fenvitor.web.controller.model.PreviewDownloadResultResponse;
import com.fenvitor.web.controller.model.PreviewNamesRequest;
import com.fenvitor.web.controller.model.PreviewNamesResponse;
import com.fenvitor.web.controller.model.PreviewThumbnailRequest;
import com.fenvitor.web.controller.model.PriorityDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ResumeDownloadResultTaskRequest;
import com.fenvitor.web.manager.IDownloadManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "下载任务")
@RestController
@RequestMapping("download-task")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
public class DownloadTaskController {
    private final static Logger log = LoggerFactory.getLogger(DownloadTaskController.class);

    // Injected with Jakarta @Resource, which Spring resolves by field name first and then by type.
    @Resource
    private IDownloadManager iDownloadManager;

    // POST /download-task with a JSON body; the whole request is logged through its toString
    // before delegating.
    @Operation(summary = "下载结果文件")
    @PostMapping
    public DownloadJobResultFileResponse download(@RequestBody @Valid DownloadJobResultFileRequest request) {
        log.info("download result files {}", request);

        return iDownloadManager.download(request);
    }

    // GET with no @RequestBody, so the request object binds from query parameters; a failed @Valid
    // check raises a bind error instead of calling the manager.
    @Operation(summary = "列表")
    @GetMapping
    public ListDownloadResultTaskResponse list(@Valid ListDownloadResultTaskRequest request) {
        return iDownloadManager.list(request);
    }

    // PUT /download-task/pause; the void return gives an empty 200 response, and only the ids are
    // logged.
    @Operation(summary = "暂停任务")
    @PutMapping("pause")
    public void pause(@RequestBody @Valid PauseDownloadResultTaskRequest request) {
        log.info("pause task [{}]", request.getIds());

        iDownloadManager.pause(request);
    }

    // Mirrors pause, logging the same ids before handing over.
    @Operation(summary = "继续任务")
    @PutMapping("resume")
    public void resume(@RequestBody @Valid ResumeDownloadResultTaskRequest request) {
        log.info("resume task [{}]", request.getIds());

        iDownloadManager.resume(request);
    }

    // Unlike pause and resume, priority changes are not logged.
    @Operation(summary = "调整优先级")
    @PutMapping("priority")
    public void priority(@RequestBody @Valid PriorityDownloadResultTaskRequest request) {
        iDownloadManager.priority(request);
    }

    // Deletion is a PUT with a JSON body rather than an HTTP DELETE, so clients must send it that
    // way.
    @Operation(summary = "删除任务")
    @PutMapping("delete")
    public void delete(@RequestBody @Valid DeleteDownloadResultTaskRequest request) {
        iDownloadManager.delete(request);
    }

    // Bound from query parameters like list; returns the manager's list of preview entries as
    // JSON.
    @Operation(summary = "预览结果文件")
    @GetMapping("preview")
    public List<PreviewDownloadResultResponse> preview(@Valid PreviewDownloadResultRequest request) {
        return iDownloadManager.preview(request);
    }

    // The manager builds the whole ResponseEntity, so the status, headers and content type of the
    // streamed thumbnail come from there.
    @Operation(summary = "缩略图")
    @GetMapping("preview/thumbnail")
    public ResponseEntity<InputStreamResource> previewThumbnail(@Valid PreviewThumbnailRequest request) {
        return iDownloadManager.previewThumbnail(request);
    }

    // Bound from query parameters like preview; the response object is returned as JSON.
    @Operation(summary = "缩略图名称列表")
    @GetMapping("preview/names")
    public PreviewNamesResponse previewNames(@Valid PreviewNamesRequest request) {
        return iDownloadManager.previewNames(request);
    }

    // taskId is a required query parameter; if it is missing, Spring answers 400 before the
    // manager is called.
    @Operation(summary = "任务文件列表")
    @GetMapping("files")
    public List<FindSonResponse> downloadFiles(@RequestParam String taskId) {
        return iDownloadManager.downloadFiles(taskId);
    }
}
