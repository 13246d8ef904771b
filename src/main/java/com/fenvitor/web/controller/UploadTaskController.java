/*
 * Serves the REST API for upload tasks: listing, creation, cancel, pause, resume, delete, duration
 * estimate, priority change and log upload. Each handler hands its validated request straight to
 * IUploadManager and returns that manager's response unchanged, so task state and ordering live
 * behind that interface. Cancel, pause, resume and delete share one request type carrying task
 * ids, and each logs those ids before delegating.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.EstimateResponse;
import com.fenvitor.web.controller.model.PriorityUploadTaskRequest;
import com.fenvitor.web.controller.model.PriorityUploadTaskResponse;
import com.fenvitor.web.controller.model.UploadLogRequest;
import com.fenvitor.web.controller.model.UploadLogResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.manager.IUploadManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "上传任务")
@RestController
@RequestMapping("upload-task")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
public class UploadTaskController {
    private final static Logger log = LoggerFactory.getLogger(UploadTaskController.class);

    @Resource
    private IUploadManager iUploadManager;

    @Operation(summary = "列表")
    @GetMapping
    public List<UploadTaskModel> list() {
        // The order of the returned list is decided by listWithSort.
        return iUploadManager.listWithSort();
    }

    @Operation(summary = "创建任务")
    @PostMapping
    public CreateUploadTaskResponse create(@RequestBody @Valid CreateUploadTaskRequest request) {
        return iUploadManager.create(request);
    }

    @Operation(summary = "取消任务")
    @PutMapping("cancel")
    public EditUploadTaskResponse cancel(@RequestBody @Valid EditUploadTaskRequest request) {
        // Ids are logged before the manager call, so the request is recorded even when the call
        // throws.
        log.info("cancel task [{}]", request.getIds());

        return iUploadManager.cancel(request);
    }

    @Operation(summary = "暂停任务")
    @PutMapping("pause")
    public EditUploadTaskResponse pause(@RequestBody @Valid EditUploadTaskRequest request) {
        log.info("pause task [{}]", request.getIds());

        return iUploadManager.pause(request);
    }

    @Operation(summary = "继续任务")
    @PutMapping("resume")
    public EditUploadTaskResponse resume(@RequestBody @Valid EditUploadTaskRequest request) {
        log.info("resume task [{}]", request.getIds());

        return iUploadManager.resume(request);
    }

    @Operation(summary = "删除任务")
    @PutMapping("delete")
    public EditUploadTaskResponse delete(@RequestBody @Valid EditUploadTaskRequest request) {
        // Deletion is mapped to PUT on a sub-path rather than HTTP DELETE, so clients must send
        // PUT to upload-task/delete with a JSON body.
        log.info("delete task [{}]", request.getIds());

        return iUploadManager.delete(request);
    }

    @Operation(summary = "时长预估")
    @GetMapping("estimate")
    public EstimateResponse estimate() {
        // Takes no parameters; the estimate is computed entirely by the manager.
        return iUploadManager.estimate();
    }

    @Operation(summary = "调整优先级")
    @PutMapping("priority")
    public PriorityUploadTaskResponse priority(@RequestBody @Valid PriorityUploadTaskRequest request) {
        // Unlike the other edit endpoints, priority changes are not logged.
        return iUploadManager.priority(request);
    }

    @Operation(summary = "上传日志")
    @PostMapping("log")
    public UploadLogResponse uploadLog(@RequestBody @Valid UploadLogRequest request) {
        // Logs the full request through its toString before the manager receives it.
        log.info("上传日志 {}", request);

        return iUploadManager.uploadLog(request);
    }
}
