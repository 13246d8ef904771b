/*
 * Declares the operations behind result file downloads: creating a task and scanning its files,
 * pausing, resuming, reprioritising, deleting and archiving tasks, listing and previewing, picking
 * the next file to fetch, and finishing each file by extracting it and notifying the remote side.
 * The outcome of a scan is reported through scanSuccess or scanFailure, keyed by task id, and scan
 * and scanSuccess both take a start time. Both extract overloads take a final target path and a
 * temporary path, one for net disk tasks and one for result download tasks.
 */
package com.fenvitor.web.manager;

import com.fenvitor.infra.processor.ActiveDownloadProcessor;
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
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.nio.file.Path;
import java.util.List;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.ResponseEntity;

/**
 * 结果文件下载：任务的扫描、暂停、继续、删除、状态同步，缩略图预览和下载后的解压
 */
public interface IDownloadManager {

    /**
     * 创建下载任务并开始扫描
     */
    DownloadJobResultFileResponse download(DownloadJobResultFileRequest request);

    /**
     * Exposes the file service so that per-file records can be reached through this manager.
     */
    IDownloadFileService downloadFileService();

    void scan(String id, Long startTime);

    void scanSuccess(String id, Long startTime, DownloadFileWalkModel model);

    void scanFailure(String id, String error);

    void pause(PauseDownloadResultTaskRequest request);

    void resume(ResumeDownloadResultTaskRequest request);

    void priority(PriorityDownloadResultTaskRequest request);

    void delete(DeleteDownloadResultTaskRequest request);

    /**
     * 清理需要归档的任务
     */
    void archive(DownloadTaskBean task);

    void finish(DownloadTaskBean task);

    ListDownloadResultTaskResponse list(ListDownloadResultTaskRequest request);

    List<DownloadTaskBean> listForResume();

    /**
     * 启动时继续未完成的任务
     */
    void resumeWorkspace();

    void updateProgress(DownloadTaskBean task);

    List<PreviewDownloadResultResponse> preview(PreviewDownloadResultRequest request);

    ResponseEntity<InputStreamResource> previewThumbnail(PreviewThumbnailRequest request);

    PreviewNamesResponse previewNames(PreviewNamesRequest request);

    /**
     * 取优先级最高的任务中下一个待下载文件，没有时返回 null
     */
    ActiveDownloadProcessor.ActiveDownloadMode findByBigPriority();

    /**
     * 按文件状态更新任务进度和状态
     */
    void syncState();

    /**
     * Looks up a task by job id and trigger value, the same values as auto in
     * DownloadJobResultFileRequest: 0 manual, 1 triggered, 2 followed project.
     */
    DownloadTaskBean findByJobIdAndAuto(Long jobId, Integer auto);

    void updateSubJobId(DownloadTaskBean downloadTaskBean);

    /**
     * 解压或移动云盘下载的文件
     */
    void extract(NetDiskTaskBean taskBean, DownloadFileBean fileBean, Path target, Path targetTmp);

    /**
     * 解压或移动下载的结果文件
     */
    void extract(DownloadTaskBean taskBean, DownloadFileBean fileBean, Path target, Path targetTmp);

    /**
     * 通知远端文件已下载
     */
    void downloaded(Integer farmId, DownloadFileBean fileBean);

    /**
     * Returns the file rows of one download task as FindSonResponse entries.
     */
    List<FindSonResponse> downloadFiles(String taskId);
}
