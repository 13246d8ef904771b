/*
 * Manages the lifecycle of download tasks on the "main" datasource. create inserts a task queued
 * in the SCAN stage. scan marks it running, and scanSuccess moves it to the DOWNLOAD stage as
 * QUEUE, or scanFailure marks it failed. In the DOWNLOAD stage, findByPriority picks candidates
 * and downloading claims one by flipping QUEUE to RUNNING. The progress updates then record
 * counts, and finish or updateTerminatedProgress closes the task. Several updates carry state
 * conditions in their WHERE clause, so they only take effect when the row is still in the expected
 * state.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.Constants.DownloadTaskStage;
import com.fenvitor.infra.constant.Constants.DownloadTaskState;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.ListDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PauseDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PriorityDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ResumeDownloadResultTaskRequest;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.mapper.DownloadTaskMapper;
import com.fenvitor.web.service.IDownloadTaskService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 下载任务表 服务实现类
 * </p>
 */
@Service
@DS("main")
public class DownloadTaskServiceImpl extends ServiceImpl<DownloadTaskMapper, DownloadTaskBean> implements IDownloadTaskService {

    private static final Logger log = LoggerFactory.getLogger(DownloadTaskServiceImpl.class);

    @Override
    public DownloadTaskBean create(DownloadJobResultFileRequest request) {
        // A new task gets a fresh generated id, priority 0, zeroed counters and sizes, and starts
        // queued in the SCAN stage.
        DownloadTaskBean bean = new DownloadTaskBean();
        bean.setId(UUIDGenerator.create());
        bean.setJobId(request.getId());
        bean.setSubJobId(request.getSubId());
        bean.setNumber(request.getOrder());
        bean.setName(request.getName());
        bean.setTaskGroupName(request.getTaskGroupName());
        bean.setFarm(request.getFarmId());
        bean.setRoot(request.getRoot());
        bean.setDuplicateFileNamePolicy(request.getDuplicateFileNamePolicy());
        bean.setModifiedTimePolicy(request.getModifiedTimePolicy());
        bean.setAuto(request.getAuto());
        bean.setIsKey(request.getIsKey());
        bean.setPriority(0);
        bean.setStage(DownloadTaskStage.SCAN);
        bean.setState(DownloadTaskState.QUEUE);
        bean.setCount(0);
        bean.setTotalCount(0);
        bean.setSize(0L);
        bean.setTotalSize(0L);
        bean.setCreateTime(System.currentTimeMillis());
        save(bean);
        log.info("create download task [{}] for job [{}] sub job [{}]", bean.getId(), bean.getJobId(), bean.getSubJobId());
        return bean;
    }

    @Override
    public void scan(String id, Long startTime) {
        // Clears remark so an error from an earlier failed scan does not stay on a rescanned task.
        // There is no state condition here, so this also runs on a paused or failed task.
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("stage", DownloadTaskStage.SCAN)
                .set("state", DownloadTaskState.RUNNING)
                .set("scan_start_time", startTime)
                .set("remark", "")
                .eq("id", id));
    }

    @Override
    public void scanSuccess(String id, Long startTime, DownloadFileWalkModel model) {
        // 自动下载的任务会复用，文件记录按子作业累加，所以总数从文件表统计
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("stage", DownloadTaskStage.DOWNLOAD)
                .set("state", DownloadTaskState.QUEUE)
                .set("scan_start_time", startTime)
                .set("scan_end_time", System.currentTimeMillis())
                .setSql("total_count = (SELECT COUNT(1) FROM download_file WHERE download_file.task_id = download_task.id)")
                .setSql("total_size = (SELECT IFNULL(SUM(size), 0) FROM download_file WHERE download_file.task_id = download_task.id)")
                .eq("id", id)
                // 扫描中被暂停的任务保持暂停，继续时重新扫描
                .eq("state", DownloadTaskState.RUNNING));
    }

    @Override
    public void scanFailure(String id, String error) {
        // There is no state or stage condition, so the task stays in whatever stage it failed in.
        // resume later puts it back into QUEUE within that same stage.
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("state", DownloadTaskState.FAILURE)
                .set("remark", error)
                .set("scan_end_time", System.currentTimeMillis())
                .eq("id", id));
    }

    @Override
    public void pause(PauseDownloadResultTaskRequest request) {
        // Only ids that are currently queued or running are paused. Other ids in the request are
        // left unchanged without any error.
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("state", DownloadTaskState.PAUSE)
                .in("id", request.getIds())
                .in("state", DownloadTaskState.QUEUE, DownloadTaskState.RUNNING));
    }

    @Override
    public void resume(ResumeDownloadResultTaskRequest request) {
        // Paused and failed tasks return to QUEUE in their current stage. A task that failed while
        // scanning therefore waits to be scanned again.
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("state", DownloadTaskState.QUEUE)
                .in("id", request.getIds())
                .in("state", DownloadTaskState.PAUSE, DownloadTaskState.FAILURE));
    }

    @Override
    public void priority(PriorityDownloadResultTaskRequest request) {
        // Priority is set on every listed id whatever its state.
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("priority", request.getPriority())
                .in("id", request.getIds()));
    }

    @Override
    public IPage<DownloadTaskBean> list(ListDownloadResultTaskRequest request) {
        QueryWrapper<DownloadTaskBean> queryWrapper = new QueryWrapper<>();
        // The page shows the highest priority first, and the newest first within a priority. This
        // is the reverse of the oldest-first tie order findByPriority uses for scheduling.
        queryWrapper.orderByDesc("priority").orderByDesc("create_time");
        return page(new Page<>(request.getPage(), request.getPageSize()), queryWrapper);
    }

    @Override
    public List<DownloadTaskBean> listForResume() {
        // Covers queued and running tasks in both stages, which is how interrupted scans as well
        // as interrupted downloads are found.
        return list(new QueryWrapper<DownloadTaskBean>()
                .in("state", DownloadTaskState.QUEUE, DownloadTaskState.RUNNING));
    }

    @Override
    public List<DownloadTaskBean> listForSyncState() {
        return list(new QueryWrapper<DownloadTaskBean>()
                .eq("stage", DownloadTaskStage.DOWNLOAD)
                .in("state", DownloadTaskState.QUEUE, DownloadTaskState.RUNNING));
    }

    @Override
    public List<DownloadTaskBean> findByPriority() {
        // This is the download scheduling order. For example, a priority 5 task comes before
        // priority 0 tasks, and two priority 0 tasks come in creation order, oldest first.
        return list(new QueryWrapper<DownloadTaskBean>()
                .eq("stage", DownloadTaskStage.DOWNLOAD)
                .in("state", DownloadTaskState.QUEUE, DownloadTaskState.RUNNING)
                .orderByDesc("priority")
                .orderByAsc("create_time"));
    }

    @Override
    public boolean downloading(DownloadTaskBean task) {
        // The stage and QUEUE conditions make this a compare-and-set. If the task was paused or
        // already claimed, nothing is updated and false is returned. The in-memory state is only
        // changed when the row was really updated.
        boolean updated = update(new UpdateWrapper<DownloadTaskBean>()
                .set("state", DownloadTaskState.RUNNING)
                .set("download_start_time", System.currentTimeMillis())
                .eq("id", task.getId())
                .eq("stage", DownloadTaskStage.DOWNLOAD)
                .eq("state", DownloadTaskState.QUEUE));
        if (updated) {
            task.setState(DownloadTaskState.RUNNING);
        }
        return updated;
    }

    @Override
    public void updateProgress(DownloadTaskBean task) {
        // Writes counters together with whatever state the bean holds, with no condition on the
        // current state.
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("count", task.getCount())
                .set("size", task.getSize())
                .set("state", task.getState())
                .eq("id", task.getId()));
    }

    @Override
    public void updateRunningProgress(DownloadTaskBean task) {
        // Counters only, so a pause written meanwhile by another call is not overwritten.
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("count", task.getCount())
                .set("size", task.getSize())
                .eq("id", task.getId()));
    }

    @Override
    public void updateTerminatedProgress(DownloadTaskBean task) {
        // Uses the end time carried by the bean, whereas finish stamps the current time itself.
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("count", task.getCount())
                .set("size", task.getSize())
                .set("state", task.getState())
                .set("download_end_time", task.getDownloadEndTime())
                .eq("id", task.getId()));
    }

    @Override
    public void finish(DownloadTaskBean task) {
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("state", task.getState())
                .set("download_end_time", System.currentTimeMillis())
                .eq("id", task.getId()));
    }

    @Override
    public List<DownloadTaskBean> notTerminated() {
        // Everything except CANCEL and SUCCESS counts as unfinished, including paused and failed
        // tasks.
        return list(new QueryWrapper<DownloadTaskBean>()
                .notIn("state", DownloadTaskState.CANCEL, DownloadTaskState.SUCCESS));
    }

    @Override
    public List<DownloadTaskBean> archive() {
        // Nothing is deleted here. It only returns tasks created more than HALF_YEAR_TIME ago, in
        // any state, for the caller to clean up.
        long before = System.currentTimeMillis() - Constants.HALF_YEAR_TIME;
        return list(new QueryWrapper<DownloadTaskBean>().lt("create_time", before));
    }

    @Override
    public DownloadTaskBean findByJobIdAndAuto(Long jobId, Integer auto) {
        // Returns the most recently created task for the job and auto flag, or null when there is
        // none.
        return getOne(new QueryWrapper<DownloadTaskBean>()
                .eq("job_id", jobId)
                .eq("auto", auto)
                .orderByDesc("create_time")
                .last("limit 1"));
    }

    @Override
    public DownloadTaskBean findFirstByJobIdAndAuto(Long jobId, Integer auto) {
        // Same filter as findByJobIdAndAuto but returns the earliest created task instead.
        return getOne(new QueryWrapper<DownloadTaskBean>()
                .eq("job_id", jobId)
                .eq("auto", auto)
                .orderByAsc("create_time")
                .last("limit 1"));
    }

    @Override
    public void updateSubJobId(DownloadTaskBean task) {
        update(new UpdateWrapper<DownloadTaskBean>()
                .set("sub_job_id", task.getSubJobId())
                .eq("id", task.getId()));
    }

}
