/*
 * Declares the operations on the files of an upload task. Every method that takes a taskId works
 * on that task's own table, so createTable must run before any save, list or update for that id,
 * and archive drops the table again. Files move between numbered states: listing for upload, then
 * status updates, then listing for sync. resumeWorkspace and uploadReset put interrupted rows back
 * into the upload queue. The per-file calls such as pause, resume, logicalDelete and findById
 * address one row by taskId plus integer id.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.util.List;

/**
 * 上传文件服务，每个任务的文件存放在自己的表 upload_file_{taskId}
 */
public interface IUploadFileService extends IService<UploadFileBean> {

    void createTable(String taskId);

    /**
     * 分批插入，sort 为 true 时按大小倒序插入
     */
    void batchSave(List<UploadFileBean> uploadFileBeans, boolean sort);

    /**
     * 等待上传(102)的文件，大的在前；sizeLimit 为空时不限大小
     */
    List<UploadFileBean> listForUpload(String taskId, Long sizeLimit, int limit);

    /**
     * Counts the rows that listForUpload would draw from, with no size limit and no page limit.
     */
    long countForUpload(String taskId);

    /**
     * 秒传成功，状态置为 201
     */
    void instantTransmissionSuccess(String taskId, List<Integer> ids);

    /**
     * Sets one state value on every listed id in the task's table.
     */
    void batchUpdateState(String taskId, List<Integer> ids, Integer state);

    void deleteByTaskId(String taskId);

    void updateState(UploadFileBean uploadFileBean);

    void updateStateAndRemark(UploadFileBean uploadFileBean);

    void updateStateAndMultipartId(UploadFileBean uploadFileBean);

    void batchUpdateStateAndMultipartId(List<UploadFileBean> beans);

    /**
     * 等待同步(103)的文件，每次最多 1000 条
     */
    List<UploadFileBean> listForSync(String taskId);

    List<FileStateClassify> listForStateClassify(String taskId);

    /**
     * 中断和失败的文件回到等待上传，有可上传的文件时返回 true
     */
    boolean resumeWorkspace(String taskId);

    /**
     * 101 的文件回到等待上传
     */
    void uploadReset(String taskId);

    /**
     * pausedIds is supplied by the caller alongside the request rather than read from the table.
     */
    UploadFileListResponse list(UploadFileListRequest request, List<String> pausedIds);

    UploadFileRetryResponse retry(UploadFileRetryRequest request);

    /**
     * 删除任务的文件表
     */
    void archive(String taskId);

    /**
     * Takes the task bean as well as the request, so the caller must load the task first.
     */
    UploadFileAbortResponse abort(UploadFileAbortRequest request, UploadTaskBean uploadTaskBean);

    void updateHash(UploadFileBean uploadFileBean);

    void pause(String taskId, Integer id);

    /**
     * Returns a boolean, unlike pause, so the caller can tell whether the file was actually
     * resumed.
     */
    boolean resume(String taskId, Integer id);

    void logicalDelete(String taskId, Integer id);

    UploadFileBean findById(String taskId, Integer id);
}
