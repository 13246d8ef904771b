/*
 * Declares the upload-task operations the web layer relies on, so callers stay independent of how
 * tasks are stored or run. Most methods take a request bean from the controller model package and
 * return a matching response bean, so a controller can pass data straight through. archive instead
 * takes a repository entity and resumeWorkspace takes only a workspace name, and both return
 * nothing.
 */
package com.fenvitor.web.manager;

import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.EstimateResponse;
import com.fenvitor.web.controller.model.PriorityUploadTaskRequest;
import com.fenvitor.web.controller.model.PriorityUploadTaskResponse;
import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.controller.model.UploadLogRequest;
import com.fenvitor.web.controller.model.UploadLogResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.util.List;

/**
 * The five edit operations (top, cancel, pause, resume and delete) share EditUploadTaskRequest and
 * EditUploadTaskResponse, so one request shape must carry enough to identify the task for each
 * action. listWithSort and estimate take no arguments and build their results from state held by
 * the implementation.
 */
public interface IUploadManager {

    /**
     *  创建上传任务
     */
    CreateUploadTaskResponse create(CreateUploadTaskRequest request);

    /**
     * 获取确定优先级的上传任务列表
     */
    List<UploadTaskModel> listWithSort();

    /**
     * 编辑上传任务：置顶
     */
    EditUploadTaskResponse top(EditUploadTaskRequest request);

    /**
     * 编辑上传任务：取消
     */
    EditUploadTaskResponse cancel(EditUploadTaskRequest request);

    /**
     * 编辑上传任务：暂停
     */
    EditUploadTaskResponse pause(EditUploadTaskRequest request);

    /**
     * 编辑上传任务：继续
     */
    EditUploadTaskResponse resume(EditUploadTaskRequest request);

    /**
     * 编辑上传任务：删除
     */
    EditUploadTaskResponse delete(EditUploadTaskRequest request);

    /**
     * 根据业务区间继续未完成的任务
     */
    void resumeWorkspace(String workspace);

    /**
     * 重新上传
     */
    UploadFileRetryResponse retry(UploadFileRetryRequest request);

    /**
     * 归档上传任务
     */
    void archive(UploadTaskBean task);

    /**
     * 终止上传
     */
    UploadFileAbortResponse abort(UploadFileAbortRequest request);

    /**
     * 上传文件列表
     */
    UploadFileListResponse list(UploadFileListRequest request);

    /**
     * 获取可用资源剩余不足占比
     */
    EstimateResponse estimate();

    /**
     * 调整上传任务优先级
     */
    PriorityUploadTaskResponse priority(PriorityUploadTaskRequest request);

    /**
     * 上传日志
     */
    UploadLogResponse uploadLog(UploadLogRequest request);

}
