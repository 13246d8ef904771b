/*
 * Scans the result files of a download task into queued download entries and then starts download
 * polling for all tasks. When the task's auto value is 0, run first deletes earlier entries and
 * asks the hippo API whether the mission is downloadable, and a missing or non-zero answer fails
 * the scan before it starts. A task with a sub-job ID reads that job's files in one request;
 * otherwise the job group's files are read in pages of 3000 and filtered by the downloadable
 * answer. Files whose names contain "xbucket" are skipped, and entries are saved in batches. If
 * nothing was saved, the scan is marked failed and the task is deleted; otherwise it is marked
 * successful and ActiveDownloadProcessor.triggerAll is called.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.hippo.MissionDownloadable;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByGroupIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.controller.model.DeleteDownloadResultTaskRequest;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扫描下载任务的结果文件
 *
 */
@AllArgsConstructor
public class ScanDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ScanDownloadProcessor.class);

    private final DownloadTaskBean taskBean;
    private final IDownloadManager iDownloadManager;
    private final IDownloadFileService iDownloadFileService;

    private final AtomicBoolean runnable;
    private final TransporterApi transporterApi;

    /**
     * Besides the Lombok all-args constructor, this one takes the file service from the manager
     * and the transporter API from StaticObjects.
     */
    public ScanDownloadProcessor(DownloadTaskBean taskBean, IDownloadManager iDownloadManager, AtomicBoolean runnable) {
        this.taskBean = taskBean;
        this.iDownloadManager = iDownloadManager;
        this.iDownloadFileService = iDownloadManager.downloadFileService();
        this.runnable = runnable;
        this.transporterApi = StaticObjects.transporterApi;
    }

    private boolean isInterrupt() {
        return !runnable.get();
    }

    @Override
    public void run() {
        // 如果执行前已中断，退出
        if (isInterrupt()) {
            return;
        }

        String taskId = taskBean.getId();
        try {
            log.info("task [{}] start scan Download files", taskId);
            // Only tasks whose auto value is 0 have their earlier entries deleted; other tasks
            // keep theirs.
            if (taskBean.getAuto() == 0) {
                iDownloadFileService.deleteByTaskId(taskId);
            }
            MissionDownloadable missionDownloadable = null;
            // 校验任务是否可下载
            if (Objects.equals(taskBean.getAuto(), 0)) {
                // For other auto values the downloadable check is skipped and missionDownloadable
                // stays null, so resultFiles keeps every file.
                missionDownloadable = StaticObjects.hippoApi.missionDownloadable(taskId, taskBean.getJobId());
                log.info("task [{}] missionDownloadable {}", taskId, missionDownloadable);
                if (missionDownloadable == null || missionDownloadable.getCode() != 0) {
                    log.info("task [{}] missionDownloadable {} insufficient balance or exception", taskId, missionDownloadable);
                    iDownloadManager.scanFailure(taskId, "insufficient balance or exception");
                    // Returns before scan is called, so a refused task is marked failed without
                    // ever being marked as scanning.
                    return;
                }
            }
            Long startTime = System.currentTimeMillis();
            iDownloadManager.scan(taskId, startTime);
            DownloadFileWalkModel walkModel = new DownloadFileWalkModel();
            // The result is true when no entry was saved, after filtering and skipping.
            boolean resultEmpty = scanResultFiles(walkModel, missionDownloadable);
            if (resultEmpty) {
                log.info("task [{}] scan download files, but result files is empty", taskId);
                iDownloadManager.scanFailure(taskId, "结果文件不存在");
                DeleteDownloadResultTaskRequest request = new DeleteDownloadResultTaskRequest();
                // An empty scan is reported as failed and the task itself is then deleted.
                request.setIds(List.of(taskId));
                iDownloadManager.delete(request);
                return;
            }
            iDownloadManager.scanSuccess(taskId, startTime, walkModel);
            log.info("task [{}] scan download files success, total count: {}, total size: {}", taskId,
                    walkModel.getTotalCount(), walkModel.getTotalSize());
            // 三.扫描完毕后， 全量轮询下载
            ActiveDownloadProcessor.triggerAll();
        } catch (Exception e) {
            log.error("task [{}] scan download files error", taskId, e);
            iDownloadManager.scanFailure(taskId, e.getMessage());
        }
    }

    boolean scanResultFiles(DownloadFileWalkModel walkModel, MissionDownloadable missionDownloadable) {
        Integer farmId = taskBean.getFarm();
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);
        String JWTToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();

        // Starts true and becomes false only once at least one entry has been saved.
        boolean resultEmpty = true;

        walkModel.setTaskId(taskBean.getId());
        if (taskBean.getSubJobId() != null) {// 子任务下载
            ListResultFilesByJobIdRequest request = new ListResultFilesByJobIdRequest();
            request.setGroupId(taskBean.getJobId());
            request.setJobId(taskBean.getSubJobId());
            request.setType(1);
            // The sub-job branch makes one unpaged request and applies no downloadable filter, so
            // every non-bucket file of that job is recorded.
            List<ResultFileModelBean> resultFiles = transporterApi.findResultFilesByJobId(endpoint, JWTToken, request);
            for (ResultFileModelBean resultFile : resultFiles) {
                // 过滤桶文件
                if (StringUtils.contains(resultFile.getName(), "xbucket")) {
                    continue;
                }
                DownloadFileBean downloadFileBean = transfer(resultFile);
                walkModel.add(downloadFileBean);
            }
            List<DownloadFileBean> list = walkModel.getList();
            if (CollectionUtils.isNotEmpty(list)) {
                iDownloadFileService.batchSave(list);
                resultEmpty = false;
            }
        } else { // 主任务下载
            ListResultFilesByGroupIdRequest request = new ListResultFilesByGroupIdRequest();
            request.setGroupId(taskBean.getJobId());
            resultEmpty = resultFiles(endpoint, JWTToken, request, missionDownloadable, walkModel, resultEmpty);
        }
        return resultEmpty;
    }

    boolean resultFiles(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request, MissionDownloadable missionDownloadable, DownloadFileWalkModel walkModel, boolean resultEmpty) {
        // Pages are read with a cursor that starts at 0. A page shorter than 3000 is treated as
        // the last one, and otherwise the last file's ID becomes the next cursor. For example,
        // 7000 files give pages of 3000, 3000 and 1000, while exactly 6000 files need a third
        // call, which returns an empty page and ends the loop.
        int count = 3000;
        long id = 0L;
        while (true) {
            request.setId(id);
            request.setCount(count);
            List<ResultFileModelBean> resultFiles = transporterApi.findResultFilesByGroupId(endpoint, JWTToken, request);
            if (CollectionUtils.isEmpty(resultFiles)) {
                break;
            }
            // 校验
            List<ResultFileModelBean> selectList;
            // Without a downloadable answer or its ID map, the whole page is kept; otherwise only
            // files whose job ID passes downloadable are kept.
            if (missionDownloadable == null || missionDownloadable.getIdsMap() == null) {
                selectList = resultFiles;
            } else {
                selectList = resultFiles.stream().filter(item -> missionDownloadable.downloadable(item.getJobId())).collect(Collectors.toList());
            }

            for (ResultFileModelBean resultFile : selectList) {
                // 过滤桶文件
                if (StringUtils.contains(resultFile.getName(), "xbucket")) {
                    continue;
                }
                DownloadFileBean downloadFileBean = transfer(resultFile);
                walkModel.add(downloadFileBean);
            }
            List<DownloadFileBean> beanlist = walkModel.getList();
            if (CollectionUtils.isNotEmpty(beanlist)) {
                // Each page's entries are saved and the model is reset before the next page, so
                // batches stay at one page or less.
                iDownloadFileService.batchSave(beanlist);
                resultEmpty = false;
                walkModel.reset();
            }
            // The end test uses the unfiltered page size, so filtered-out files do not end paging
            // early.
            if (resultFiles.size() != count) {
                break;
            }
            id = resultFiles.get(resultFiles.size() - 1).getId();
        }
        return resultEmpty;
    }

    DownloadFileBean transfer(ResultFileModelBean resultFile) {
        DownloadFileBean downloadFileBean = new DownloadFileBean();
        downloadFileBean.setTaskId(taskBean.getId());
        downloadFileBean.setRemoteId(resultFile.getId());//文件id
        downloadFileBean.setPath(resultFile.getPath());//地址
        downloadFileBean.setName(resultFile.getName());//名称
        downloadFileBean.setSize(resultFile.getSize());
        downloadFileBean.setType(resultFile.getResultType());
        downloadFileBean.setState(DownloadFileState.QUEUE);
        downloadFileBean.setStorage(resultFile.getStorage());
        downloadFileBean.setDownloaded(resultFile.getIsDownload());//是否下载过
        downloadFileBean.setUrl(resultFile.getPreSignedUrl());//地址
        downloadFileBean.setJobGroupId(resultFile.getGroupId());
        downloadFileBean.setJobId(resultFile.getJobId());
        // The remote create time is converted with DateTimeUtils.timestamp before it is stored on
        // the entry.
        downloadFileBean.setCreateTime(DateTimeUtils.timestamp(resultFile.getCreateTime()));
        return downloadFileBean;
    }
}
