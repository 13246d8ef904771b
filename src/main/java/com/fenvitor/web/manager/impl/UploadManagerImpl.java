/*
 * Coordinates upload tasks for the web layer by pairing the task service, which holds task rows
 * and their stage and state, with the file service, which holds each task's file table and
 * workspace, and by starting or stopping background work through ProcessorHolder. Creation stores
 * the task, builds its file table and starts a scan, while resume and retry restart either a scan
 * or a dispatch depending on the stored stage. File listing goes through a five-second cache
 * guarded by a lock, and the estimate sums the remaining bytes of queued or running upload and
 * download tasks against their current speeds. A separate path gathers local log folders,
 * compresses them into one archive and uploads it with credentials returned by the console API.
 */
package com.fenvitor.web.manager.impl;

import com.fenvitor.infra.api.support.IdentityInformationHolder;
import com.fenvitor.infra.api.xneo.XneoApi;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.UploadTaskStage;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.processor.AutoDispatchProcessor;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.storage.StorageApi;
import com.fenvitor.infra.storage.supports.UploadFileRequest;
import com.fenvitor.infra.utils.CompressUtils;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.CreateUploadTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.EditUploadTaskResponse;
import com.fenvitor.web.controller.model.EstimateResponse;
import com.fenvitor.web.controller.model.PriorityUploadTaskRequest;
import com.fenvitor.web.controller.model.PriorityUploadTaskResponse;
import com.fenvitor.web.controller.model.UploadClientLogRequest;
import com.fenvitor.web.controller.model.UploadClientLogResponse;
import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.controller.model.UploadLogRequest;
import com.fenvitor.web.controller.model.UploadLogResponse;
import com.fenvitor.web.controller.model.UploadTaskModel;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IDownloadTaskService;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;
import com.fenvitor.web.util.CommonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Resource;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

/**
 * 上传管理实现类
 */
@Component
public class UploadManagerImpl implements IUploadManager {
    private static final Logger log = LoggerFactory.getLogger(UploadManagerImpl.class);

    @Resource
    private IUploadTaskService iUploadTaskService;
    @Resource
    private IUploadFileService iUploadFileService;
    @Resource
    private IDownloadTaskService iDownloadTaskService;
    @Resource
    private ObjectMapper objectMapper;
    @Resource
    private IdentityInformationHolder identityInformationHolder;
    /**
     * Used here only by cancel, to report a progress update for each cancelled id.
     */
    @Resource
    private XneoApi xneoApi;
    /**
     * Used only to obtain the upload credentials for the compressed log archive.
     */
    @Resource
    private XneoConsoleApi xneoConsoleApi;
    /**
     * Consulted only for the id of the task it is currently running, which narrows what list0
     * returns.
     */
    @Resource
    private AutoDispatchProcessor autoDispatchProcessor;
    /**
     * Receives the compressed log archive once the console API has returned credentials.
     */
    @Resource
    private StorageApi storageApi;

    @Override
    public CreateUploadTaskResponse create(CreateUploadTaskRequest request) {
        // The current user is stamped on the request before serialization, so both the logged body
        // and the service call carry it.
        request.setUser(GlobalConfig.currentUserId);
        CreateUploadTaskResponse response = new CreateUploadTaskResponse();
        // The echoed task id is the one the caller supplied, not one read back from the stored
        // bean.
        response.setTaskId(request.getId());
        UploadTaskBean uploadTaskBean = null;
        try {
            String body = objectMapper.writeValueAsString(request);
            log.info("create upload task {}", body);
            // The bean is assigned here so the catch block can tell whether a row exists; if
            // serialization fails first it stays null and fail() does nothing.
            uploadTaskBean = iUploadTaskService.create(request);
            // 状态 99 的任务不建表、不扫描
            if (!Objects.equals(uploadTaskBean.getState() , UploadTaskState.IDEMPOTENT)) {
                iUploadFileService.createTable(uploadTaskBean.getId());
                ProcessorHolder.scan(uploadTaskBean,iUploadTaskService,iUploadFileService);
            }
        } catch (Exception e) {
            log.error("创建传输任务异常", e);
            // Failure is recorded on the stored task first, then the error is rethrown as a
            // BusinessException carrying the original message.
            fail(uploadTaskBean, e.getMessage());
            throw new BusinessException(ResultCodeEnum.CREATE_UPLOAD_TASK_FAIL, e.getMessage());
        }
        return response;
    }

    /**
     * Swallows and logs its own errors so that the exception raised by create still reaches the
     * caller.
     */
    void fail(UploadTaskBean uploadTaskBean, String message){
        if(uploadTaskBean == null){
            return;
        }
        try {
            iUploadTaskService.createFailure(uploadTaskBean.getId(), message);
        }catch (Exception e){
            log.error("更新上传任务状态异常 {}", uploadTaskBean, e);
        }
    }

    @Override
    public List<UploadTaskModel> listWithSort() {
        List<UploadTaskBean> uploadTaskBeans = iUploadTaskService.listWithSort();
        return uploadTaskBeans.stream().map(uploadTaskBean -> {
            UploadTaskModel uploadTaskModel = new UploadTaskModel();
            BeanUtils.copyProperties(uploadTaskBean, uploadTaskModel);
            // The message key joins the prefix, the stage and the state, e.g. stage 2 and state 3
            // give the prefix followed by "2_3", which MessageSourceUtils turns into display text.
            String messageCode = UploadTaskState.CODE_PREFIX + uploadTaskBean.getStage() + "_" + uploadTaskBean.getState();
            uploadTaskModel.setState(MessageSourceUtils.getMessage(messageCode));
            uploadTaskModel.setCreateTime(DateTimeUtils.timestampFormat23(uploadTaskBean.getCreateTime()));
            uploadTaskModel.setScanStartTime(DateTimeUtils.timestampFormat23(uploadTaskBean.getScanStartTime()));
            uploadTaskModel.setScanEndTime(DateTimeUtils.timestampFormat23(uploadTaskBean.getScanEndTime()));
            uploadTaskModel.setUploadStartTime(DateTimeUtils.timestampFormat23(uploadTaskBean.getUploadStartTime()));
            uploadTaskModel.setUploadEndTime(DateTimeUtils.timestampFormat23(uploadTaskBean.getUploadEndTime()));
            // Speed is read per task from the live upload listeners rather than from the stored
            // bean.
            uploadTaskModel.setSpeed(UploadProgressListenerHolder.totalSpeed(uploadTaskBean.getId()));
            return uploadTaskModel;
        }).collect(Collectors.toList());
    }

    @Override
    public EditUploadTaskResponse top(EditUploadTaskRequest request) {
        EditUploadTaskResponse response = new EditUploadTaskResponse();
        response.setResult(0);
        return response;
    }

    @Override
    public EditUploadTaskResponse cancel(EditUploadTaskRequest request) {
        // For each id the service cancels first, then the bean is read back to report progress and
        // archive the file data.
        List<String> ids = request.getIds();
        boolean cancel = false;
        for (String id : ids) {
            log.info("cancel Upload Task [{}]", id);
            cancel = iUploadTaskService.cancel(id);
            UploadTaskBean uploadTaskBean = iUploadTaskService.getById(id);
            if(uploadTaskBean != null) {
                // 取消一个上传任务
                xneoApi.updateProgress(uploadTaskBean.getUser() ,uploadTaskBean.getId(), 304, uploadTaskBean.getCount().intValue(), uploadTaskBean.getTotalCount().intValue());
                // 归档任务
                iUploadFileService.archive(id);
                // Archiving happens whether or not the cancel succeeded, but the processor is
                // stopped only when the service reported a cancellation.
                if(cancel){
                    ProcessorHolder.stop(id);
                }
            }else{
                // An id with no stored task still gets the same 304 report, using the current user
                // and a count of 0 of 1 since no stored counts exist.
                xneoApi.updateProgress(GlobalConfig.currentUserId, id, 304, 0, 1);
            }
        }
        EditUploadTaskResponse response = new EditUploadTaskResponse();
        // Always 1, whatever each individual cancel returned.
        response.setResult(1);
        return response;
    }

    @Override
    public EditUploadTaskResponse pause(EditUploadTaskRequest request) {
        List<String> ids = request.getIds();
        boolean pause = false;
        for (String id : ids) {
            pause = iUploadTaskService.pause(id);
            // The processor is stopped for every id, even when the service pause returned false.
            ProcessorHolder.stop(id);
        }
        EditUploadTaskResponse response = new EditUploadTaskResponse();
        response.setResult(pause ? 1 : 0);
        return response;
    }

    @Override
    public EditUploadTaskResponse resume(EditUploadTaskRequest request) {
        List<String> ids = request.getIds();
        boolean resume = false;
        for (String id : ids) {
            // Only the state and workspace are restored; no scan or dispatch is started here.
            resume = iUploadTaskService.resume(id);
            iUploadFileService.resumeWorkspace(id);
        }
        EditUploadTaskResponse response = new EditUploadTaskResponse();
        response.setResult(resume ? 1 : 0);
        return response;
    }

    @Override
    public EditUploadTaskResponse delete(EditUploadTaskRequest request) {
        List<String> ids = request.getIds();
        for (String id : ids) {
            // Both the task record and its file data are archived for each id; no processor is
            // stopped on this path.
            iUploadTaskService.archive(id);
            iUploadFileService.archive(id);
        }
        EditUploadTaskResponse response = new EditUploadTaskResponse();
        response.setResult(1);
        return response;
    }

    @Override
    public void resumeWorkspace(String userId) {
        try {
            // Each resumable task of the given user is handled in turn, and only tasks whose
            // workspace was actually restored get a processor.
            List<UploadTaskBean> uploadTaskBeans = iUploadTaskService.listForResume(userId);
            for (UploadTaskBean uploadTaskBean : uploadTaskBeans) {
                boolean resumed = iUploadFileService.resumeWorkspace(uploadTaskBean.getId());
                if (resumed) {
                    log.info("task [{}] resume workspace success", uploadTaskBean.getId());
                    // A task in the scan stage restarts scanning, one in the upload stage restarts
                    // dispatching, and any other stage gets no processor.
                    if (Objects.equals(uploadTaskBean.getStage() , UploadTaskStage.SCAN)) {
                        ProcessorHolder.scan(uploadTaskBean, iUploadTaskService, iUploadFileService);
                    }else if (Objects.equals(uploadTaskBean.getStage() , UploadTaskStage.UPLOAD)) {
                        ProcessorHolder.dispatch(uploadTaskBean, iUploadTaskService, iUploadFileService);
                    }
                }
            }
        } catch (Exception e) {
            log.error("resume workspace error", e);
        }
    }

    @Override
    public UploadFileRetryResponse retry(UploadFileRetryRequest request) {
        UploadFileRetryResponse uploadFileRetryResponse = iUploadFileService.retry(request);
        // Dispatch restarts only when the file service says a retry was queued, using the task id
        // it returned.
        if (uploadFileRetryResponse.isRetry()) {
            UploadTaskBean uploadTaskBean = iUploadTaskService.getById(uploadFileRetryResponse.getTaskId());
            ProcessorHolder.dispatch(uploadTaskBean, iUploadTaskService, iUploadFileService);
        }
        return uploadFileRetryResponse;
    }

    @Override
    public void archive(UploadTaskBean uploadTaskBean) {
        // The task row is archived first, then its file data under the same id.
        iUploadTaskService.archive(uploadTaskBean);
        iUploadFileService.archive(uploadTaskBean.getId());
    }

    @Override
    public UploadFileAbortResponse abort(UploadFileAbortRequest request) {
        UploadTaskBean uploadTaskBean = iUploadTaskService.findById(request.getTaskId());
        UploadFileAbortResponse response = iUploadFileService.abort(request, uploadTaskBean);
        // After the abort the task is put back through the same resume and workspace steps that
        // resume() uses.
        iUploadTaskService.resume(request.getTaskId());
        iUploadFileService.resumeWorkspace(request.getTaskId());
        return response;
    }

    /**
     * Only the single key "list" is ever stored, so at most one response lives here and it expires
     * five seconds after being written.
     */
    Cache<String, UploadFileListResponse> cache = CacheBuilder.newBuilder().maximumSize(10)
            .expireAfterWrite(5, TimeUnit.SECONDS).build();

    /**
     * Serializes cache misses so that concurrent callers build the list only once per expiry.
     */
    ReentrantLock lock = new ReentrantLock();

    @Override
    public UploadFileListResponse list(UploadFileListRequest request) {
        UploadFileListResponse response = cache.getIfPresent("list");
        if (response != null) {
            return response;
        }
        try {
            lock.lock();
            // Another thread may have filled the cache while this one waited for the lock.
            response = cache.getIfPresent("list");
            if (response != null) {
                return response;
            }
            response = list0();
            cache.put("list", response);
            return response;
        } finally {
            lock.unlock();
        }
    }

    UploadFileListResponse list0() {
        UploadFileListResponse response = new UploadFileListResponse();
        // While a task is being dispatched only its files are listed; otherwise only tasks that
        // are not terminated and are marked as failed are listed.
        String currentTaskId = autoDispatchProcessor.getCurrentTaskId();
        if (currentTaskId != null) {
            // 有正在执行的任务时只列出该任务
            list(Arrays.asList(currentTaskId), response, Collections.emptyList());
        } else {
            List<UploadTaskBean> uploadTaskBeans = iUploadTaskService.notTerminated();
            List<String> ids = uploadTaskBeans.stream().filter(UploadTaskBean::isFailure).map(UploadTaskBean::getId).collect(Collectors.toList());
            // With no failed tasks the response is returned empty.
            if (CollectionUtils.isNotEmpty(ids)) {
                list(ids, response, Collections.emptyList());
            }
        }
        return response;
    }

    void list(List<String> ids, UploadFileListResponse response, final List<String> pausedIds) {
        // Each task's file list is fetched separately, and each file model is stamped with the
        // task name when the task still exists.
        for (String id : ids) {
            UploadFileListResponse res = list(id, pausedIds);
            UploadTaskBean uploadTaskBean = iUploadTaskService.findById(id);
            if (uploadTaskBean != null) {
                if (res.getList() != null) {
                    res.getList().forEach(model -> model.setNumber(uploadTaskBean.getName()));
                }
            }
            response.add(res);
        }
    }

    UploadFileListResponse list(String taskId, final List<String> pausedIds) {
        UploadFileListRequest req = new UploadFileListRequest();
        req.setTaskId(taskId);
        // The paused-id list is passed through to the file service unchanged; list0 always passes
        // an empty one.
        return iUploadFileService.list(req, pausedIds);
    }

    @Override
    public EstimateResponse estimate() {
        // Upload and download each compute a total speed, the remaining bytes of tasks that are
        // queued or running, and a remaining-time text.
        long uploadSpeed = UploadProgressListenerHolder.totalSpeed();
        String uploadSpeedText = UploadProgressListenerHolder.formatSpeed(uploadSpeed);
        long totalSize = 0;
        int taskCount = 0;
        List<UploadTaskBean> uploadTaskBeans = iUploadTaskService.notTerminated();
        for (UploadTaskBean uploadTaskBean : uploadTaskBeans) {
            // Tasks that are neither queued nor running add nothing to the remaining size or the
            // task count.
            if (!uploadTaskBean.isQueue() && !uploadTaskBean.isRunning()) {
                continue;
            }
            // Remaining work is total size minus size already done, summed over the counted tasks.
            totalSize += (uploadTaskBean.getTotalSize() - uploadTaskBean.getSize());
            taskCount++;
        }
        String uploadRemainText = "--:--:--";
        if (uploadSpeed > 0) {
            // Integer division truncates, e.g. 1000 remaining over speed 300 gives 3 seconds; with
            // zero speed the placeholder text is kept, which also avoids dividing by zero.
            long seconds = totalSize / uploadSpeed;
            uploadRemainText = DateTimeUtils.secondsFormat(seconds);
        }
        EstimateResponse response = new EstimateResponse();
        response.setUploadSpeed(uploadSpeed);
        response.setUploadSpeedText(uploadSpeedText);
        response.setUploadRemainText(uploadRemainText);
        response.setTaskCount(taskCount);

        long downloadSpeed  = DownloadProgressListenerHolder.totalSpeed();
        // Download speed text uses the same formatter as upload speed.
        String downloadSpeedText = UploadProgressListenerHolder.formatSpeed(downloadSpeed);
        long downloadTotalSize = 0;
        List<DownloadTaskBean> downloadTaskBeans = iDownloadTaskService.notTerminated();
        for (DownloadTaskBean downloadTaskBean : downloadTaskBeans){
            if(!downloadTaskBean.isQueue() && !downloadTaskBean.isRunning()){
                continue;
            }
            downloadTotalSize += (downloadTaskBean.getTotalSize() - downloadTaskBean.getSize());
        }
        String downloadRemainText = "--:--:--";
        if (downloadSpeed  > 0) {
            long seconds = downloadTotalSize / downloadSpeed ;
            downloadRemainText = DateTimeUtils.secondsFormat(seconds);
        }
        response.setDownloadSpeed(downloadSpeed );
        response.setDownloadSpeedText(downloadSpeedText);
        response.setDownloadRemainText(downloadRemainText);
        return response;
    }

    @Override
    public PriorityUploadTaskResponse priority(PriorityUploadTaskRequest request) {
        List<String> ids = request.getIds();
        for(String id : ids){
            UploadTaskBean uploadTaskBean = iUploadTaskService.getById(id);
            if(uploadTaskBean != null){
                // The requested Integer priority is widened to long for the bean; ids with no
                // stored task are logged and skipped.
                uploadTaskBean.setPriority((long) request.getPriority().intValue());
                iUploadTaskService.updatePriority(uploadTaskBean);
            }else{
                log.error("priority upload task error, task [{}] not found", id);
            }
        }
        PriorityUploadTaskResponse response = new PriorityUploadTaskResponse();
        // Always 1, even when some ids were not found.
        response.setResult(1);
        return response;
    }

    @Override
    public UploadLogResponse uploadLog(UploadLogRequest request) {
        Path targetDirPath = null;
        File zipFile = null;
        try {
            // The staging directory lives under the user's appdata folder and is created if
            // missing before both source folders are copied into it.
            String appdata = System.getenv("appdata");
            targetDirPath = Paths.get(appdata, "Local", "xneo-transporter","logs");
            String targetLogDir = targetDirPath.toString();
            File targetDir = new File(targetLogDir);
            if (!targetDir.exists()) {
                boolean created = targetDir.mkdirs();
                log.info("创建日志目录: {}, 结果: {}", targetLogDir, created);
            }
            String userId = GlobalConfig.currentUserId;
            // Copies the per-user COMMON log folder and the XneoYs folder; a missing source is
            // skipped rather than treated as an error.
            List<String> sourceDirectories = Arrays.asList(
                    Paths.get(appdata, "Local", "xneo-transporter", userId + "_COMMON", "logs").toString(),
                    Paths.get(appdata, "XneoYs").toString()
            );
            for (String sourceDir : sourceDirectories) {
                File sourceDirFile = new File(sourceDir);
                if (sourceDirFile.exists() && sourceDirFile.isDirectory()) {
                    log.info("开始拷贝目录: {}", sourceDir);
                    UploadFileUtils.copyDirectoryContents(sourceDirFile, targetDir);
                    log.info("完成拷贝目录: {}", sourceDir);
                } else {
                    log.info("源目录不存在，跳过: {}", sourceDir);
                }
            }
            String timestamp = DateTimeUtils.timestampFormat23(System.currentTimeMillis());
            // Colons become hyphens and spaces become underscores, because colons are not allowed
            // in Windows file names.
            String zipFileName = "logs_" + timestamp.replace(":", "-").replace(" ", "_") + ".7z";
            // The archive is written to the parent of the staging directory, so it is not inside
            // the directory being compressed.
            String zipFilePath = Paths.get(targetLogDir, "..", zipFileName).toString();
            boolean compressResult = CompressUtils.compressDirectory(zipFilePath, targetLogDir);
            log.info("压缩日志文件: {}, 结果: {}", zipFilePath, compressResult);
            UploadLogResponse response = new UploadLogResponse();
            if (compressResult) {
                log.info("日志压缩完成，压缩文件: {}", zipFilePath);
                zipFile = new File(zipFilePath);
                // The archive is uploaded only when compression succeeded; the response just
                // reports the compression result.
                uploadLog(zipFile);
                response.setCompressResult(true);
            } else {
                response.setCompressResult(false);
                log.error("日志压缩失败");
            }
            return response;
        }catch (Exception e){
            log.error("上传日志处理异常", e);
        }finally {
            // Whether or not the upload succeeded, the archive and the whole staging directory are
            // removed; on an exception an empty response is returned after this cleanup.
            if(zipFile != null && zipFile.exists()){
                zipFile.delete();
            }
            CommonUtils.deleteDirectoryNIO(targetDirPath);
        }
        return new UploadLogResponse();
    }

    /**
     * Asks the console API for upload credentials sized to the archive, then passes them with the
     * file to the storage API.
     */
    private void uploadLog(File zipFile){
        UploadClientLogRequest uploadClientLogRequest = new UploadClientLogRequest();
        uploadClientLogRequest.setFileSize(zipFile.length());
        uploadClientLogRequest.setFileName(zipFile.getName());
        UploadClientLogResponse uploadClientLogResponse = xneoConsoleApi.uploadClientLog(uploadClientLogRequest);
        // A null console response means nothing is uploaded and no error is raised.
        if(uploadClientLogResponse != null){
            UploadFileRequest uploadFileRequest = new UploadFileRequest();
            uploadFileRequest.setHost(uploadClientLogResponse.getHost());
            uploadFileRequest.setAccessKeyId(uploadClientLogResponse.getAccessKeyId());
            uploadFileRequest.setObjectName(uploadClientLogResponse.getObjectName());
            uploadFileRequest.setPolicy(uploadClientLogResponse.getPolicy());
            uploadFileRequest.setSignature(uploadClientLogResponse.getSignature());
            uploadFileRequest.setExpire(uploadClientLogResponse.getExpire());
            uploadFileRequest.setDomain(uploadClientLogResponse.getDomain());
            uploadFileRequest.setFile(zipFile);
            storageApi.uploadFile(uploadFileRequest);
        }
    }
}
