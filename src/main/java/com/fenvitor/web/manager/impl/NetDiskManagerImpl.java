/*
 * Creates net disk download tasks and acts as the scan callback for them. download builds a task
 * row that is queued in the scan stage, saves it, and then hands it to NetDiskProcessorHolder.scan
 * together with this manager and the download file service. The scan then reports back through
 * scan, scanSuccess and scanFailure, which pass straight to INetDiskTaskService, and through
 * transporterInfo, which asks TransporterSelector for the farm's node.
 */
package com.fenvitor.web.manager.impl;

import com.fenvitor.infra.constant.Constants.TaskStage;
import com.fenvitor.infra.constant.Constants.TaskState;
import com.fenvitor.infra.processor.NetDiskProcessorHolder;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.web.controller.model.CreateNetDiskTaskRequest;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.INetDiskTaskService;

import jakarta.annotation.Resource;

import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NetDiskManagerImpl implements INetDiskManager {

    private static final Logger log = LoggerFactory.getLogger(NetDiskManagerImpl.class);

    @Resource
    private INetDiskTaskService iNetDiskTaskService;

    @Resource
    private IDownloadFileService iDownloadFileService;

    @Resource
    private TransporterSelector transporterSelector;

    /**
     * 创建网盘下载任务并开始扫描。资源文件下载到 本地根目录/远端名称；结果文件按下载根目录规则存放，本地根目录只用于磁盘空间检查
     */
    public NetDiskTaskBean download(CreateNetDiskTaskRequest request) {
        NetDiskTaskBean taskBean = new NetDiskTaskBean();
        // The id is generated here to match the INPUT id type on NetDiskTaskBean, so the row has
        // its key before it is saved.
        taskBean.setId(UUIDGenerator.create());
        taskBean.setFarmId(request.getFarmId());
        taskBean.setFileClassify(request.getFileClassify());
        taskBean.setFileType(request.getFileType());
        taskBean.setRemoteId(request.getRemoteId());
        taskBean.setRemotePath(request.getRemotePath());
        String localPath = request.getLocalPath();
        // isResultTask reads fileClassify, so this check must come after setFileClassify. A
        // resource task gets its own folder named after the last remote segment. For example,
        // local root /data with remote path /scene/assets/ gives /data/assets. The trailing slash
        // is stripped first so that getName does not return an empty name.
        if (!taskBean.isResultTask()) {
            localPath = Paths.get(localPath, FilenameUtils.getName(StringUtils.removeEnd(request.getRemotePath(), "/"))).toString();
        }
        taskBean.setLocalPath(localPath);
        taskBean.setStage(TaskStage.SCAN);
        taskBean.setState(TaskState.QUEUE);
        taskBean.setCreateTime(System.currentTimeMillis());
        // The row is saved before the scan starts, because the scan's callbacks update the task by
        // its id.
        iNetDiskTaskService.save(taskBean);
        log.info("create net disk task {}", taskBean);
        NetDiskProcessorHolder.scan(taskBean, this, iDownloadFileService);
        return taskBean;
    }

    @Override
    public void scan(String id, Long startTime) {
        iNetDiskTaskService.scan(id, startTime);
    }

    @Override
    public void scanSuccess(String id, Long startTime, DownloadFileWalkModel model) {
        iNetDiskTaskService.scanSuccess(id, startTime, model);
    }

    @Override
    public void scanFailure(String id, String error) {
        iNetDiskTaskService.scanFailure(id, error);
    }

    @Override
    public TransporterSelector.TransporterInfo transporterInfo(Integer farmId) {
        return transporterSelector.transporterInfo(farmId);
    }
}
