/*
 * Maintains download_task rows across their life. create queues a task for scanning, and scan,
 * scanSuccess and scanFailure record the scan's outcome. findByPriority and downloading then pick
 * queued tasks for download, and the progress updates and finish follow the run. The list methods
 * feed restart recovery, state sync and cleanup, while pause, resume and priority carry user
 * controls from request models.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.ListDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PauseDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PriorityDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ResumeDownloadResultTaskRequest;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadTaskBean;

import java.util.List;

/**
 * 下载任务服务
 */
public interface IDownloadTaskService extends IService<DownloadTaskBean> {

    /**
     * 创建排队中的扫描任务
     */
    DownloadTaskBean create(DownloadJobResultFileRequest request);

    /**
     * startTime is passed again to scanSuccess, so the caller keeps the scan's start time for both
     * calls.
     */
    void scan(String id, Long startTime);

    /**
     * 进入下载阶段排队，总数和总大小按已保存的文件记录统计
     */
    void scanSuccess(String id, Long startTime, DownloadFileWalkModel model);

    void scanFailure(String id, String error);

    void pause(PauseDownloadResultTaskRequest request);

    /**
     * 暂停和失败的任务重新排队
     */
    void resume(ResumeDownloadResultTaskRequest request);

    void priority(PriorityDownloadResultTaskRequest request);

    /**
     * Returns one MyBatis-Plus page of tasks.
     */
    IPage<DownloadTaskBean> list(ListDownloadResultTaskRequest request);

    /**
     * 重启前排队或运行中的任务
     */
    List<DownloadTaskBean> listForResume();

    /**
     * 下载阶段排队或运行中的任务
     */
    List<DownloadTaskBean> listForSyncState();

    /**
     * 下载阶段排队或运行中的任务，优先级高的在前，同优先级先创建的在前
     */
    List<DownloadTaskBean> findByPriority();

    /**
     * 排队中的任务置为下载中，成功时返回 true
     */
    boolean downloading(DownloadTaskBean task);

    void updateProgress(DownloadTaskBean task);

    void updateRunningProgress(DownloadTaskBean task);

    void updateTerminatedProgress(DownloadTaskBean task);

    void finish(DownloadTaskBean task);

    /**
     * 未取消且未成功的任务
     */
    List<DownloadTaskBean> notTerminated();

    /**
     * 半年前创建、需要清理的任务
     */
    List<DownloadTaskBean> archive();

    /**
     * 该作业组最近创建的任务
     */
    DownloadTaskBean findByJobIdAndAuto(Long jobId, Integer auto);

    /**
     * 该作业组最早创建的任务
     */
    DownloadTaskBean findFirstByJobIdAndAuto(Long jobId, Integer auto);

    /**
     * Writes subJobId; a null value means the whole job group is downloaded.
     */
    void updateSubJobId(DownloadTaskBean task);
}
