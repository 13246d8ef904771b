/*
 * Records the scan-stage transitions of net-disk tasks on the "main" datasource. scan marks a task
 * running and clears its remark. scanSuccess stores the totals and moves the task straight into
 * the ING stage. scanFailure marks it failed with the error text. None of the updates check the
 * current state, so each one overwrites whatever state the row has.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.constant.Constants.TaskStage;
import com.fenvitor.infra.constant.Constants.TaskState;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.repository.mapper.NetDiskTaskMapper;
import com.fenvitor.web.service.INetDiskTaskService;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 网盘任务表 服务实现类
 * </p>
 */
@Service
@DS("main")
public class NetDiskTaskServiceImpl extends ServiceImpl<NetDiskTaskMapper, NetDiskTaskBean> implements INetDiskTaskService {

    @Override
    public void scan(String id, Long startTime) {
        // Clears remark so an error from a previous failed scan is not carried into this one.
        update(new UpdateWrapper<NetDiskTaskBean>()
                .set("stage", TaskStage.SCAN)
                .set("state", TaskState.RUNNING)
                .set("scan_start_time", startTime)
                .set("remark", "")
                .eq("id", id));
    }

    @Override
    public void scanSuccess(String id, Long startTime, DownloadFileWalkModel model) {
        // 扫描完成后立即分发传输
        update(new UpdateWrapper<NetDiskTaskBean>()
                .set("stage", TaskStage.ING)
                .set("state", TaskState.RUNNING)
                .set("total_count", model.getTotalCount())
                .set("total_size", model.getTotalSize())
                .set("scan_start_time", startTime)
                .set("scan_end_time", System.currentTimeMillis())
                .eq("id", id));
    }

    @Override
    public void scanFailure(String id, String error) {
        // The stage is left unchanged, so a failed task remains in the SCAN stage.
        update(new UpdateWrapper<NetDiskTaskBean>()
                .set("state", TaskState.FAILURE)
                .set("remark", error)
                .set("scan_end_time", System.currentTimeMillis())
                .eq("id", id));
    }

}
