/*
 * Persists download file records for both result and net disk downloads: batches saved during a
 * scan, paged reads of waiting files by id, state updates while downloading, and reset of
 * interrupted or failed files.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;

import java.util.List;

/**
 * 下载文件服务（结果文件下载和网盘下载共用）
 */
public interface IDownloadFileService extends IService<DownloadFileBean> {

    void batchSave(List<DownloadFileBean> beans);

    void deleteByTaskId(String taskId);

    /**
     * 删除任务的文件记录
     */
    void archive(String taskId);

    /**
     * 等待下载(100)的文件，按 id 升序，minId 为空时从头取
     */
    List<DownloadFileBean> listForDownload(String taskId, Long minId, int limit);

    /**
     * 任务中下一个等待下载的文件，没有时返回 null
     */
    DownloadFileBean findDownloadByTaskId(String taskId);

    DownloadFileBean findById(Long id);

    /**
     * success 为 true 时只查下载成功的文件
     */
    List<DownloadFileBean> downloadFiles(String taskId, boolean success);

    /**
     * Per-state count and size for one task, with one FileStateClassify per state.
     */
    List<FileStateClassify> listForStateClassify(String taskId);

    /**
     * 中断和暂停的文件回到等待下载，retryFailure 时失败的也回到等待；有文件被重置时返回 true
     */
    boolean resumeWorkspace(String taskId, boolean retryFailure);

    void updateState(DownloadFileBean bean);

    void updateStateAndRemark(DownloadFileBean bean);

    /**
     * 保存新的下载地址和获取时间
     */
    void refreshUrl(DownloadFileBean bean);
}
