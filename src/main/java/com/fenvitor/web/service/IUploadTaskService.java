/*
 * Declares the lifecycle operations for upload task rows: creation, failure marking, lookups by
 * id, user and state, and the state changes pause, resume and cancel. It also covers priority
 * updates and two kinds of removal. pause, resume and cancel return whether the state changed.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.repository.entity.UploadTaskBean;

import java.util.List;

/**
 * 上传任务服务
 */
public interface IUploadTaskService extends IService<UploadTaskBean> {

    /**
     * 创建排队中的扫描任务；任务已存在时返回已有任务，状态标记为 99，不写库
     */
    UploadTaskBean create(CreateUploadTaskRequest request);

    void createFailure(String id, String message);

    UploadTaskBean findById(String id);

    /**
     * 优先级高的在前，同优先级先创建的在前
     */
    List<UploadTaskBean> listWithSort();

    /**
     * 未取消且未成功的任务
     */
    List<UploadTaskBean> notTerminated();

    /**
     * 用户重启前准备、排队或运行中的任务
     */
    List<UploadTaskBean> listForResume(String userId);

    boolean pause(String id);

    boolean resume(String id);

    boolean cancel(String id);

    void updatePriority(UploadTaskBean uploadTaskBean);

    /**
     * 删除任务
     */
    void archive(String id);

    /**
     * 任务结束后清理该用户半年前创建的已结束任务
     */
    void archive(UploadTaskBean uploadTaskBean);
}
