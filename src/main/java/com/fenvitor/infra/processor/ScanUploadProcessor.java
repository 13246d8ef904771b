/*
 * Runs the scan stage of an upload task. It first claims the task by moving it to RUNNING, then
 * rebuilds the task's file rows from the local targets. It hashes the waiting files in batches and
 * records those that instantTransmission reports as already transmitted. Finally it moves the task
 * to stage UPLOAD, state QUEUE with the progress totals and calls ProcessorHolder.dispatch. Task
 * updates are conditional on the current state, so a task paused or cancelled in between is not
 * moved forward. The stop flag is checked again after the walk and after hashing.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.LocalFileScaner;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.web.manager.support.UploadFileWalkModel;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扫描上传任务的本地文件：入库、计算hash、秒传，然后转入上传阶段
 */
public class ScanUploadProcessor extends UploadTaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(ScanUploadProcessor.class);

    /**
     * Upper bound on the files fetched by each listForUpload call in hash.
     */
    private static final int BATCH = 1000;

    public ScanUploadProcessor(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        super(uploadTaskBean, iUploadTaskService, iUploadFileService);
    }

    @Override
    public void run() {
        // The flag is already false when the task was paused or cancelled while this scan waited
        // in the pool.
        if (isInterrupt()) {
            return;
        }
        String taskId = uploadTaskBean.getId();
        try {
            // RUNNING is among the accepted states, so a rescan of a task already marked RUNNING
            // still proceeds, while PAUSE or cancelled states make the update fail.
            UploadTaskBean scanning = new UploadTaskBean();
            scanning.setState(Constants.UploadTaskState.RUNNING);
            scanning.setScanStartTime(System.currentTimeMillis());
            // 已暂停或取消的任务不再扫描
            if (!iUploadTaskService.update(scanning, AutoDispatchProcessor.stateIn(taskId, Constants.UploadTaskState.PREPARE,
                    Constants.UploadTaskState.QUEUE, Constants.UploadTaskState.RUNNING))) {
                return;
            }
            log.info("task [{}] start scan upload files", taskId);
            // 重新扫描前清掉上次残留的记录；分发线程重扫时建任务的请求可能还没建表
            iUploadFileService.createTable(taskId);
            iUploadFileService.deleteByTaskId(taskId);
            walk(taskId);
            // Returning after an interrupted walk leaves the task RUNNING with partial rows; the
            // next scan deletes them through deleteByTaskId before walking again.
            if (isInterrupt()) {
                return;
            }
            hash(taskId);
            if (isInterrupt()) {
                return;
            }
            // hash 阶段暂置为 101 的文件回到等待上传
            iUploadFileService.uploadReset(taskId);
            // Progress is read after uploadReset, so it counts files in the states they carry into
            // the upload stage.
            AutoDispatchProcessor.Progress progress = AutoDispatchProcessor.Progress.of(iUploadFileService, taskId);
            long now = System.currentTimeMillis();
            UploadTaskBean scanned = progress.toBean();
            scanned.setStage(Constants.UploadTaskStage.UPLOAD);
            scanned.setState(Constants.UploadTaskState.QUEUE);
            scanned.setScanEndTime(now);
            scanned.setUploadStartTime(now);
            // Only a task still RUNNING advances; one paused during hashing makes this update
            // fail, and nothing is dispatched.
            if (iUploadTaskService.update(scanned, AutoDispatchProcessor.stateIn(taskId, Constants.UploadTaskState.RUNNING))) {
                log.info("task [{}] scan upload files success, total count: {}, total size: {}, instant count: {}", taskId,
                        progress.totalCount, progress.totalSize, progress.count);
                // The task is now QUEUE, so the FAILURE-only update inside dispatch matches no row
                // and only its trigger call takes effect.
                ProcessorHolder.dispatch(uploadTaskBean, iUploadTaskService, iUploadFileService);
            }
        } catch (Exception e) {
            log.error("task [{}] scan upload files error", taskId, e);
            // 暂停、取消导致的异常不记为失败
            if (!isInterrupt()) {
                iUploadTaskService.createFailure(taskId, e.getMessage());
            }
        }
    }

    /**
     * target 以 ">" 结尾时是一个列表文件，每行一个路径；否则就是要上传的路径本身
     */
    List<String> targets() throws IOException {
        String target = uploadTaskBean.getTarget();
        // Example: "/data/list.txt>" reads paths from /data/list.txt, while "/data/scene" is
        // returned as the single target.
        if (!target.endsWith(">")) {
            return List.of(target);
        }
        Path listFile = Paths.get(target.substring(0, target.length() - 1));
        // Lines are read as UTF-8, blank ones are dropped and the rest are trimmed, keeping file
        // order.
        return Files.readAllLines(listFile, StandardCharsets.UTF_8).stream()
                .filter(StringUtils::isNotBlank).map(String::trim).toList();
    }

    /**
     * 失败的文件没有大小，入库不排序（取待传文件时已按大小倒序）
     */
    void walk(String taskId) throws IOException {
        UploadFileWalkModel walkModel = new UploadFileWalkModel();
        walkModel.setTaskId(taskId);
        // Every target is registered on the walk model before any directory is walked.
        for (String target : targets()) {
            LocalFileScaner.add(walkModel, target);
        }
        LinkedList<Path> dirList = walkModel.getDirList();
        Path dir;
        // Directories are taken from the head of the list until it is empty or the task is
        // stopped.
        while ((dir = dirList.pollFirst()) != null && !isInterrupt()) {
            LocalFileScaner.walk(walkModel, dir);
            // Full batches are saved and the model reset, so held rows stay bounded however large
            // the tree is.
            if (walkModel.isFillFull()) {
                iUploadFileService.batchSave(walkModel.getList(), false);
                walkModel.reset();
            }
        }
        // Saves the remainder, also after an interrupted walk, so the rows already collected are
        // kept.
        iUploadFileService.batchSave(walkModel.getList(), false);
    }

    /**
     * 分批取等待上传(102)的文件算hash并秒传；未秒传的暂置 101，免得下一批又取到，全部处理完再由 uploadReset 复位
     */
    void hash(String taskId) {
        List<UploadFileBean> beans;
        // The loop ends because every fetched file leaves the waiting state: hash failures,
        // instant successes, and JOIN_QUEUE for the rest.
        while (!isInterrupt() && !(beans = iUploadFileService.listForUpload(taskId, null, BATCH)).isEmpty()) {
            List<UploadFileBean> hashed = new ArrayList<>();
            for (UploadFileBean uploadFileBean : beans) {
                if (isSimpleAlgorithm()) {
                    calcSimpleHash(uploadFileBean);
                } else {
                    calcHash(uploadFileBean);
                }
                // A file whose hash failed gets only its state and remark stored and is kept out
                // of the instant-transmission check.
                if (Objects.equals(uploadFileBean.getState(), Constants.UploadFileState.FAILURE_CALC_HASH)) {
                    iUploadFileService.updateStateAndRemark(uploadFileBean);
                } else {
                    iUploadFileService.updateHash(uploadFileBean);
                    hashed.add(uploadFileBean);
                }
            }
            // Only files with a stored hash are offered; the returned ids are those the server
            // already holds.
            List<Integer> instantIds = UploadFileUtils.instantTransmission(taskId, uploadTaskBean.getFarm(), hashed);
            if (!instantIds.isEmpty()) {
                iUploadFileService.instantTransmissionSuccess(taskId, instantIds);
            }
            // Example: hashed ids [1, 2, 3] with instant ids [2] leave [1, 3] to be parked in
            // JOIN_QUEUE.
            List<Integer> ids = hashed.stream().map(UploadFileBean::getId).filter(id -> !instantIds.contains(id)).toList();
            if (!ids.isEmpty()) {
                iUploadFileService.batchUpdateState(taskId, ids, Constants.UploadFileState.JOIN_QUEUE);
            }
        }
    }
}
