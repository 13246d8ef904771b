/*
 * Records a net disk task's scan start, its success with the walk totals, and its failure with an
 * error message.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;

/**
 * 网盘任务服务
 */
public interface INetDiskTaskService extends IService<NetDiskTaskBean> {

    void scan(String id, Long startTime);

    /**
     * 进入传输阶段排队，记录扫描到的总数和总大小
     */
    void scanSuccess(String id, Long startTime, DownloadFileWalkModel model);

    void scanFailure(String id, String error);
}
