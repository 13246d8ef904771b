/*
 * Exposes the resolve task API under /resolve-task: creating a task, listing tasks and viewing
 * details, then driving a task through retry, pause, resume, cancel, delete, priority and submit.
 * Each handler passes the validated request to IResolveTaskManager and returns its typed response
 * as JSON, so any ordering rules between these operations live in the manager. Most state-changing
 * calls log the task id first.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CancelResolveTaskRequest;
import com.fenvitor.web.controller.model.CancelResolveTaskResponse;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.CreateResolveTaskResponse;
import com.fenvitor.web.controller.model.DeleteResolveTaskRequest;
import com.fenvitor.web.controller.model.DeleteResolveTaskResponse;
import com.fenvitor.web.controller.model.DetailResolveTaskRequest;
import com.fenvitor.web.controller.model.DetailResolveTaskResponse;
import com.fenvitor.web.controller.model.ListResolveTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskResponse;
import com.fenvitor.web.controller.model.PauseResolveTaskRequest;
import com.fenvitor.web.controller.model.PauseResolveTaskResponse;
import com.fenvitor.web.controller.model.PriorityResolveTaskRequest;
import com.fenvitor.web.controller.model.PriorityResolveTaskResponse;
import com.fenvitor.web.controller.model.ResumeResolveTaskRequest;
import com.fenvitor.web.controller.model.ResumeResolveTaskResponse;
import com.fenvitor.web.controller.model.RetryResolveTaskRequest;
import com.fenvitor.web.controller.model.RetryResolveTaskResponse;
import com.fenvitor.web.controller.model.SubmitResolveTaskRequest;
import com.fenvitor.web.controller.model.SubmitResolveTaskResponse;
import com.fenvitor.web.manager.IResolveTaskManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "解析任务")
@RestController
@RequestMapping("resolve-task")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
public class ResolveTaskController {
    private final static Logger log = LoggerFactory.getLogger(ResolveTaskController.class);

    // Resolved through Jakarta @Resource; Spring tries the field name as the bean name before
    // falling back to the type.
    @Resource
    private IResolveTaskManager iResolveTaskManager;

    // POST /resolve-task logs the full request, while the later endpoints log only the id.
    @Operation(summary = "创建任务")
    @PostMapping
    public CreateResolveTaskResponse create(@RequestBody @Valid CreateResolveTaskRequest request) {
        log.info("create resolve task {}", request);

        return iResolveTaskManager.create(request);
    }

    // GET binds ListResolveTaskRequest from query parameters, and @Valid rejects bad values before
    // delegation.
    @Operation(summary = "列表")
    @GetMapping
    public ListResolveTaskResponse list(@Valid ListResolveTaskRequest request) {
        return iResolveTaskManager.list(request);
    }

    // Uses the same query binding as list, but for one task's detail.
    @Operation(summary = "详情")
    @GetMapping("detail")
    public DetailResolveTaskResponse detail(@Valid DetailResolveTaskRequest request) {
        return iResolveTaskManager.detail(request);
    }

    // PUT /resolve-task/retry with a JSON body carrying a single id, which is logged before
    // delegating.
    @Operation(summary = "重试任务")
    @PutMapping("retry")
    public RetryResolveTaskResponse retry(@RequestBody @Valid RetryResolveTaskRequest request) {
        log.info("retry task [{}]", request.getId());

        return iResolveTaskManager.retry(request);
    }

    // Pause, resume and cancel each return a typed response object rather than void, unlike the
    // download controller's pause and resume.
    @Operation(summary = "暂停任务")
    @PutMapping("pause")
    public PauseResolveTaskResponse pause(@RequestBody @Valid PauseResolveTaskRequest request) {
        log.info("pause task [{}]", request.getId());

        return iResolveTaskManager.pause(request);
    }

    // Logs the id, then resumes the task through the manager.
    @Operation(summary = "继续任务")
    @PutMapping("resume")
    public ResumeResolveTaskResponse resume(@RequestBody @Valid ResumeResolveTaskRequest request) {
        log.info("resume task [{}]", request.getId());

        return iResolveTaskManager.resume(request);
    }

    // Cancel is a separate endpoint from delete; both are PUTs that log the id, and the manager
    // decides what each one keeps.
    @Operation(summary = "取消任务")
    @PutMapping("cancel")
    public CancelResolveTaskResponse cancel(@RequestBody @Valid CancelResolveTaskRequest request) {
        log.info("cancel task [{}]", request.getId());

        return iResolveTaskManager.cancel(request);
    }

    // Deletion uses PUT with a JSON body rather than HTTP DELETE.
    @Operation(summary = "删除任务")
    @PutMapping("delete")
    public DeleteResolveTaskResponse delete(@RequestBody @Valid DeleteResolveTaskRequest request) {
        log.info("delete task [{}]", request.getId());

        return iResolveTaskManager.delete(request);
    }

    // The only state-changing endpoint here that logs nothing before delegating.
    @Operation(summary = "调整优先级")
    @PutMapping("priority")
    public PriorityResolveTaskResponse priority(@RequestBody @Valid PriorityResolveTaskRequest request) {
        return iResolveTaskManager.priority(request);
    }

    // POST /resolve-task/submit logs the id and returns the manager's submit response.
    @Operation(summary = "提交任务")
    @PostMapping("submit")
    public SubmitResolveTaskResponse submit(@RequestBody @Valid SubmitResolveTaskRequest request) {
        log.info("submit task [{}]", request.getId());

        return iResolveTaskManager.submit(request);
    }
}
