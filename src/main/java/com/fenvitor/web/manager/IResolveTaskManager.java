/*
 * Drives resolve tasks from creation to job submission. create makes one task per scene,
 * resumeWorkSpace picks up unfinished tasks at startup, and resolve is an endless loop that must
 * own a dedicated thread. The request and response methods are user controls on existing tasks;
 * each takes its own request model and returns the matching response model. submit ends the
 * resolve phase by submitting the job and creating the upload task that carries the files forward.
 */
package com.fenvitor.web.manager;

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

/**
 * 解析任务：创建、解析、提交作业，以及暂停、继续、取消、删除和优先级
 */
public interface IResolveTaskManager {

    /**
     * 每个场景创建一个解析任务
     */
    CreateResolveTaskResponse create(CreateResolveTaskRequest request);

    /**
     * 启动时继续未完成的解析任务
     */
    void resumeWorkSpace();

    /**
     * 解析循环，不返回，须在单独线程中运行
     */
    void resolve();

    RetryResolveTaskResponse retry(RetryResolveTaskRequest request);

    PauseResolveTaskResponse pause(PauseResolveTaskRequest request);

    ResumeResolveTaskResponse resume(ResumeResolveTaskRequest request);

    CancelResolveTaskResponse cancel(CancelResolveTaskRequest request);

    DeleteResolveTaskResponse delete(DeleteResolveTaskRequest request);

    /**
     * Order follows ResolveTaskBean.priority, where a larger value runs first.
     */
    PriorityResolveTaskResponse priority(PriorityResolveTaskRequest request);

    DetailResolveTaskResponse detail(DetailResolveTaskRequest request);

    /**
     * Tasks whose deleted flag is 1 no longer appear here, so delete hides rows rather than
     * removing them.
     */
    ListResolveTaskResponse list(ListResolveTaskRequest request);

    /**
     * 提交作业并创建上传任务
     */
    SubmitResolveTaskResponse submit(SubmitResolveTaskRequest request);
}
