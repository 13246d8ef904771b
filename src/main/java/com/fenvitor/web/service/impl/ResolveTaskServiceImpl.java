/*
 * Manages resolve tasks on the "main" datasource, with deleted used as a soft-delete flag. create
 * queues a task in the SCAN stage. findOneForResolve claims one by moving it from QUEUE to
 * RUNNING, and finish records the result, but only while the task is still RUNNING. submitSuccess
 * then moves the task into the ING stage as QUEUE. pause, resume, retry, cancel and the claim all
 * go through changeState, which only touches SCAN-stage rows, so none of them affect a task once
 * submitSuccess has moved it to ING.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.constant.Constants.TaskStage;
import com.fenvitor.infra.constant.Constants.TaskState;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskRequest;
import com.fenvitor.web.controller.model.PriorityResolveTaskRequest;
import com.fenvitor.web.repository.entity.ResolveTaskBean;
import com.fenvitor.web.repository.mapper.ResolveTaskMapper;
import com.fenvitor.web.service.IResolveTaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 解析任务表 服务实现类
 * </p>
 */
@Service
@DS("main")
public class ResolveTaskServiceImpl extends ServiceImpl<ResolveTaskMapper, ResolveTaskBean> implements IResolveTaskService {

    private static final Logger log = LoggerFactory.getLogger(ResolveTaskServiceImpl.class);

    @Override
    public ResolveTaskBean create(CreateResolveTaskRequest request, String scene) {
        // A new task gets a generated id, priority 0 and deleted 0, and starts queued in the SCAN
        // stage.
        ResolveTaskBean bean = new ResolveTaskBean();
        bean.setId(UUIDGenerator.create());
        bean.setTaskId(request.getTaskId());
        bean.setTaskName(request.getTaskName());
        bean.setSoftwareId(request.getSoftwareId());
        bean.setSoftwareName(request.getSoftwareName());
        bean.setSoftwareType(request.softwareType());
        bean.setResourceId(request.getResourceId());
        bean.setResourceName(request.getResourceName());
        bean.setGpu(request.getGpu());
        bean.setPlugins(request.plugins());
        bean.setScene(scene);
        bean.setStage(TaskStage.SCAN);
        bean.setState(TaskState.QUEUE);
        bean.setPriority(0L);
        bean.setDeleted(0);
        bean.setCreateTime(System.currentTimeMillis());
        save(bean);
        log.info("create resolve task [{}] scene [{}]", bean.getId(), scene);
        return bean;
    }

    @Override
    public ResolveTaskBean findOneForResolve() {
        // The candidate is the queued, undeleted SCAN task with the highest priority, oldest first
        // within a priority.
        ResolveTaskBean task = getOne(new QueryWrapper<ResolveTaskBean>()
                .eq("deleted", 0)
                .eq("stage", TaskStage.SCAN)
                .eq("state", TaskState.QUEUE)
                .orderByDesc("priority")
                .orderByAsc("create_time")
                .last("limit 1"));
        // The claim is conditional on the row still being QUEUE. If another worker took it first,
        // this returns null instead of trying the next candidate, so the caller simply polls
        // again.
        if (task != null && changeState(task.getId(), TaskState.RUNNING, TaskState.QUEUE)) {
            task.setState(TaskState.RUNNING);
            return task;
        }
        return null;
    }

    @Override
    public ResolveTaskBean findById(String id) {
        return getById(id);
    }

    @Override
    public IPage<ResolveTaskBean> pageList(ListResolveTaskRequest request) {
        QueryWrapper<ResolveTaskBean> queryWrapper = new QueryWrapper<>();
        // Lists undeleted tasks, highest priority first and newest first within a priority. The
        // claim order is oldest first.
        queryWrapper.eq("deleted", 0).orderByDesc("priority").orderByDesc("create_time");
        return page(new Page<>(request.getPage(), request.getPageSize()), queryWrapper);
    }

    @Override
    public void createOrderSuccess(ResolveTaskBean task) {
        // Records the order identifiers with no state check.
        update(new UpdateWrapper<ResolveTaskBean>()
                .set("order_id", task.getOrderId())
                .set("order_number", task.getOrderNumber())
                .set("farm_id", task.getFarmId())
                .eq("id", task.getId()));
    }

    @Override
    public void createResolveJobSuccess(ResolveTaskBean task) {
        // Records the job identifiers with no state check.
        update(new UpdateWrapper<ResolveTaskBean>()
                .set("job_id", task.getJobId())
                .set("group_id", task.getGroupId())
                .eq("id", task.getId()));
    }

    @Override
    public void finish(ResolveTaskBean task) {
        // Only a RUNNING task is finished. A task paused or cancelled during resolving keeps that
        // state and this write is skipped. The start time comes from the bean, and the end time is
        // the current time.
        update(new UpdateWrapper<ResolveTaskBean>()
                .set("state", task.getState())
                .set("resolve_msg", task.getResolveMsg())
                .set("resolve_file_path", task.getResolveFilePath())
                .set("resolve_start_time", task.getResolveStartTime())
                .set("resolve_end_time", System.currentTimeMillis())
                .eq("id", task.getId())
                .eq("state", TaskState.RUNNING));
    }

    @Override
    public void submitSuccess(ResolveTaskBean task) {
        // Moves the task to the ING stage as QUEUE with no state condition. From then on
        // changeState no longer matches it.
        update(new UpdateWrapper<ResolveTaskBean>()
                .set("stage", TaskStage.ING)
                .set("state", TaskState.QUEUE)
                .eq("id", task.getId()));
    }

    @Override
    public void pause(String id) {
        // The result of changeState is discarded, so callers cannot tell whether the pause
        // applied.
        changeState(id, TaskState.PAUSE, TaskState.QUEUE, TaskState.RUNNING);
    }

    @Override
    public void resume(String id) {
        changeState(id, TaskState.QUEUE, TaskState.PAUSE);
    }

    @Override
    public void retry(String id) {
        // Only FAILURE tasks are requeued; a paused task goes through resume instead.
        changeState(id, TaskState.QUEUE, TaskState.FAILURE);
    }

    @Override
    public void cancel(String id) {
        // FAILURE is not among the source states here, so a failed task keeps its state when
        // cancel is called.
        changeState(id, TaskState.CANCEL, TaskState.QUEUE, TaskState.PAUSE, TaskState.RUNNING);
    }

    /**
     * 解析阶段处于 from 状态之一的任务改为 to
     */
    boolean changeState(String id, int to, Object... from) {
        // The varargs become the IN list. For example, pause passes QUEUE and RUNNING, so a SCAN
        // task in either state becomes PAUSE and any other row is left as it is. Returns true when
        // at least one row was updated.
        return update(new UpdateWrapper<ResolveTaskBean>()
                .set("state", to)
                .eq("id", id)
                .eq("stage", TaskStage.SCAN)
                .in("state", from));
    }

    @Override
    public void delete(String id) {
        // A soft delete: the row stays and findById still returns it, but findOneForResolve and
        // pageList skip it.
        update(new UpdateWrapper<ResolveTaskBean>().set("deleted", 1).eq("id", id));
    }

    @Override
    public void priority(PriorityResolveTaskRequest request) {
        // Priority is set whatever the task's state or deleted flag.
        update(new UpdateWrapper<ResolveTaskBean>()
                .set("priority", request.getPriority())
                .eq("id", request.getId()));
    }

    @Override
    public void resumeWorkSpace() {
        // Returns every SCAN task left RUNNING to QUEUE so it will be claimed again. The log shows
        // only whether any row changed, not how many.
        boolean resumed = update(new UpdateWrapper<ResolveTaskBean>()
                .set("state", TaskState.QUEUE)
                .eq("stage", TaskStage.SCAN)
                .eq("state", TaskState.RUNNING));
        log.info("resume resolve tasks {}", resumed);
    }

}
