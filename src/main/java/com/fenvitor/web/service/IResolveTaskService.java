/*
 * Keeps resolve_task rows. create queues one task per scene, and findOneForResolve claims the next
 * queued task. The success and finish calls record each step up to submission, after which the
 * upload task takes over. The control methods change a task's state by its id.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskRequest;
import com.fenvitor.web.controller.model.PriorityResolveTaskRequest;
import com.fenvitor.web.repository.entity.ResolveTaskBean;

/**
 * 解析任务服务，解析阶段(1)的状态在这里维护，上传阶段(2)交给上传任务
 */
public interface IResolveTaskService extends IService<ResolveTaskBean> {

    /**
     * 每个场景一个排队中的解析任务
     */
    ResolveTaskBean create(CreateResolveTaskRequest request, String scene);

    /**
     * 取一个排队中的解析任务并置为解析中，没有时返回 null
     */
    ResolveTaskBean findOneForResolve();

    ResolveTaskBean findById(String id);

    IPage<ResolveTaskBean> pageList(ListResolveTaskRequest request);

    void createOrderSuccess(ResolveTaskBean task);

    void createResolveJobSuccess(ResolveTaskBean task);

    /**
     * 保存解析结果；解析中被暂停或取消的任务不改
     */
    void finish(ResolveTaskBean task);

    /**
     * 提交成功，进入上传阶段
     */
    void submitSuccess(ResolveTaskBean task);

    void pause(String id);

    void resume(String id);

    void retry(String id);

    void cancel(String id);

    /**
     * 标记删除，列表中不再显示
     */
    void delete(String id);

    void priority(PriorityResolveTaskRequest request);

    /**
     * 重启前解析中的任务重新排队
     */
    void resumeWorkSpace();
}
