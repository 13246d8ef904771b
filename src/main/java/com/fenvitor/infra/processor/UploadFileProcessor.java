/*
 * Uploads one file of a task over HTTP. A missing hash is computed first, then the file is marked
 * UPLOADING and sent. The outcome is recorded as SUCCESS, as QUEUE when the task was interrupted,
 * or as FAILURE_UNKNOWN. Once run passes the initial stop check, the final state and remark are
 * written and the dispatcher is triggered even after an exception, so the next file can be picked
 * up.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.transport.model.UploadFileResult;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传单个文件（HTTP）：不超过一个分片的小文件直接 putObject，其余分片上传
 */
public class UploadFileProcessor extends UploadTaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(UploadFileProcessor.class);

    /**
     * Protected so that subclasses overriding upload can read the file being sent.
     */
    protected final UploadFileBean uploadFileBean;

    public UploadFileProcessor(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService,
            UploadFileBean uploadFileBean) {
        super(uploadTaskBean, iUploadTaskService, iUploadFileService);
        this.uploadFileBean = uploadFileBean;
    }

    protected UploadFileResult upload() {
        // Files up to DEFAULT_PART_SIZE go as one putObject without the stop flag; larger ones go
        // through multipart uploadFile, which receives runnable and can stop mid-transfer.
        if (uploadFileBean.getSize() <= UploadFileUtils.DEFAULT_PART_SIZE) {
            return UploadFileUtils.putObject(null, uploadTaskBean.getFarm(), uploadFileBean, TransmitEngine.HTTP);
        }
        return UploadFileUtils.uploadFile(null, uploadTaskBean.getFarm(), uploadFileBean, runnable, TransmitEngine.HTTP);
    }

    boolean hash() {
        // The simple hash is always computed; the full hash follows only for a non-simple
        // algorithm and only if the simple one did not fail.
        calcSimpleHash(uploadFileBean);
        if (!isSimpleAlgorithm() && !failed()) {
            calcHash(uploadFileBean);
        }
        if (failed()) {
            // The bean already carries FAILURE_CALC_HASH here, and run writes that state after
            // this returns.
            return false;
        }
        iUploadFileService.updateHash(uploadFileBean);
        return true;
    }

    boolean failed() {
        return Objects.equals(uploadFileBean.getState(), Constants.UploadFileState.FAILURE_CALC_HASH);
    }

    @Override
    public void run() {
        // 任务已暂停/取消：文件留在 101，恢复时由 resumeWorkspace 复位
        if (isInterrupt()) {
            return;
        }
        try {
            // 扫描时失败、重试后回到等待的文件还没有 hash（也没有大小），上传前补算；文件不存在等记为 302
            if (uploadFileBean.getHash() != null || hash()) {
                send();
            }
        } catch (Exception e) {
            log.error("task [{}] upload file {} error", uploadTaskBean.getId(), uploadFileBean.getPath(), e);
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
            uploadFileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
        }
        // Runs after success, failure, interruption or an exception alike, so the file never stays
        // in UPLOADING after an attempt.
        iUploadFileService.updateStateAndRemark(uploadFileBean);
        AutoDispatchProcessor.trigger();
    }

    void send() {
        String taskId = uploadTaskBean.getId();
        uploadFileBean.setState(Constants.UploadFileState.UPLOADING);
        iUploadFileService.updateState(uploadFileBean);
        log.info("task [{}] start upload file {}", taskId, uploadFileBean.getPath());
        UploadFileResult result = upload();
        log.info("task [{}] end upload file {} result:{}", taskId, uploadFileBean.getPath(), result);
        // Success is checked before the stop flag, so a transfer that finished despite a pause
        // still counts as done.
        if (result.isSuccessful()) {
            uploadFileBean.setState(Constants.UploadFileState.SUCCESS);
            uploadFileBean.setRemark("");
        } else if (isInterrupt()) {
            // 被暂停打断的不算失败，回到等待上传
            uploadFileBean.setState(Constants.UploadFileState.QUEUE);
            uploadFileBean.setRemark("");
        } else {
            uploadFileBean.setState(Constants.UploadFileState.FAILURE_UNKNOWN);
            uploadFileBean.setRemark(result.getErrorMessage());
        }
    }
}
