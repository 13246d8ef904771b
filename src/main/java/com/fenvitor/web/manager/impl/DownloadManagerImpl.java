/*
 * Coordinates result-file download tasks from request to placed file. download creates a task,
 * checks with the farm's transporter that result files exist, and hands the task to
 * ProcessorHolder for scanning; the scan processor reports back through scan, scanSuccess and
 * scanFailure. ActiveDownloadProcessor pulls work through findByBigPriority, and syncState rolls
 * per-file states up into task state, archiving tasks that succeed. After a file arrives, extract
 * moves it into place or unpacks a .7z with 7-Zip and records the unpacked names in a per-group
 * text file. queryLock serializes task selection, state sync and the job lookups and updates.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.DownloadedResultFileRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByGroupIdRequest;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesByJobIdRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.Constants.DownloadTaskStage;
import com.fenvitor.infra.constant.Constants.DownloadTaskState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.processor.ActiveDownloadProcessor;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.utils.DownloadProgressListenerHolder;
import com.fenvitor.infra.utils.DownloadResultFileUtils;
import com.fenvitor.infra.utils.FileNameUtils;
import com.fenvitor.infra.utils.FileSizeUtils;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.ProcessUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.infra.utils.downloader.HttpDownloader;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.controller.model.DeleteDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.DownloadJobResultFileResponse;
import com.fenvitor.web.controller.model.DownloadResultFileModel;
import com.fenvitor.web.controller.model.FindSonResponse;
import com.fenvitor.web.controller.model.ListDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ListDownloadResultTaskResponse;
import com.fenvitor.web.controller.model.PauseDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.PreviewDownloadResultRequest;
import com.fenvitor.web.controller.model.PreviewDownloadResultResponse;
import com.fenvitor.web.controller.model.PreviewNamesRequest;
import com.fenvitor.web.controller.model.PreviewNamesResponse;
import com.fenvitor.web.controller.model.PreviewThumbnailRequest;
import com.fenvitor.web.controller.model.PriorityDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.ResumeDownloadResultTaskRequest;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;
import com.fenvitor.web.service.IDownloadTaskService;

import jakarta.annotation.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class DownloadManagerImpl implements IDownloadManager {

    private static final Logger log = LoggerFactory.getLogger(DownloadManagerImpl.class);

    /**
     * Task-level persistence: creation, state changes, progress, and the queries that pick tasks
     * for resuming, syncing and priority.
     */
    @Resource
    private IDownloadTaskService iDownloadTaskService;

    /**
     * File-level persistence for each task's result files; it is also handed to processors through
     * downloadFileService.
     */
    @Resource
    private IDownloadFileService iDownloadFileService;

    /**
     * Remote client for the transporter service; every call here takes an endpoint and JWT token
     * resolved per farm.
     */
    @Resource
    private TransporterApi transporterApi;

    /**
     * Injected selector used only by downloaded; the other methods reach a selector through
     * StaticObjects.transporterSelector.
     */
    @Resource
    private TransporterSelector transporterSelector;

    @Override
    public DownloadJobResultFileResponse download(DownloadJobResultFileRequest request) {
        // Validation runs first, ahead of creating the task row.
        request.verify();
        DownloadTaskBean downloadTaskBean = iDownloadTaskService.create(request);

        // The task row already exists at this point, so an empty result set still leaves a created
        // task; the response code "1" is the only signal to the caller, and no scan processor is
        // started.
        boolean hasResultFiles = scanResultFiles(downloadTaskBean);
        DownloadJobResultFileResponse response = new DownloadJobResultFileResponse();
        if(!hasResultFiles){
            log.info("task [{}] downloadTaskBean download files, but result files is empty", downloadTaskBean.getId());
            response.setCode("1");
            return response;
        }
        // Passes this manager as the callback target, so the scan processor reports through scan,
        // scanSuccess and scanFailure; the response keeps its default code.
        ProcessorHolder.scan(downloadTaskBean, this);
        return response;
    }

    @Override
    public IDownloadFileService downloadFileService(){
        return iDownloadFileService;
    }

    /**
     * Scan-stage callbacks: scan marks the start with its time, then either scanSuccess with the
     * walked file model or scanFailure with an error message closes the scan stage in the task
     * service.
     */
    @Override
    public void scan(String id, Long startTime){
        iDownloadTaskService.scan(id, startTime);
    }

    @Override
    public void scanSuccess(String id, Long startTime, DownloadFileWalkModel model){
        iDownloadTaskService.scanSuccess(id, startTime, model);
    }

    @Override
    public void scanFailure(String id, String error){
        iDownloadTaskService.scanFailure(id, error);
    }

    @Override
    public void pause(PauseDownloadResultTaskRequest request){
        List<String> ids = request.getIds();
        for(String id : ids){
            ProcessorHolder.stop(id);
        }
        iDownloadTaskService.pause(request);
    }

    @Override
    public void resume(ResumeDownloadResultTaskRequest request){
        // The resumed state is written before the loop, so the getById below rereads each task and
        // the QUEUE check sees that new state.
        iDownloadTaskService.resume(request);

        List<String> ids = request.getIds();
        for(String id : ids){
            ProcessorHolder.resume(id);
            DownloadTaskBean task = iDownloadTaskService.getById(id);
            // Only tasks now in QUEUE are restarted by stage; tasks in other states only get their
            // processor resumed.
            if(Objects.equals(task.getState(), DownloadTaskState.QUEUE)){
               resume(task);
            }
        }
    }

    /**
     * Restarts a queued task according to its stage. In SCAN a new scan processor starts only when
     * auto is 0. In DOWNLOAD the file service resumes the task's workspace and, if it reports a
     * change, every active download processor is woken. Any other stage does nothing.
     */
    void resume(DownloadTaskBean task){
        String taskId = task.getId();
        if(Objects.equals(task.getStage(), DownloadTaskStage.SCAN)){//扫描阶段
            if(Objects.equals(task.getAuto(), 0)) {
                ProcessorHolder.scan(task, this);
            }
        } else if(Objects.equals(task.getStage(), DownloadTaskStage.DOWNLOAD)){//下载阶段 将中断的下载任务变成等待
            // triggerAll runs only when the service reports that it resumed something, so
            // downloaders are not woken for a task with nothing to restart.
            boolean resumed = iDownloadFileService.resumeWorkspace(taskId, true);
            if(resumed){
                log.info("task [{}] resume workspace success", taskId);
                ActiveDownloadProcessor.triggerAll();
            }
        }
    }

    @Override
    public void priority(PriorityDownloadResultTaskRequest request){
        iDownloadTaskService.priority(request);
    }

    @Override
    public void delete(DeleteDownloadResultTaskRequest request) {
        // Each id is stopped before its rows are cleared, and clear swallows its own errors, so
        // one failing id does not stop the rest.
        log.info("delete Download Result Tasks {}", request);
        List<String> ids = request.getIds();
        for(String id : ids) {
            ProcessorHolder.stop(id);
            clear(id);
        }
    }

    /**
     * Removes the task row first, then archives its file rows; failures are logged rather than
     * thrown, which lets delete and archive keep looping.
     */
    void clear(String taskId){
        try {
            log.info("clear Download Task [{}]", taskId);
            iDownloadTaskService.removeById(taskId);
            iDownloadFileService.archive(taskId);
        } catch (Exception e) {
            log.error("clear Download Task [{}] error", taskId, e);
        }
    }

    @Override
    public void archive(DownloadTaskBean task) {
        List<DownloadTaskBean> beanList = iDownloadTaskService.archive();
        for(DownloadTaskBean downloadTaskBean : beanList) {
            clear(downloadTaskBean.getId());
        }
    }

    @Override
    public void finish(DownloadTaskBean task) {
        iDownloadTaskService.finish(task);
    }

    @Override
    public ListDownloadResultTaskResponse list(ListDownloadResultTaskRequest request) {
        return transfer(iDownloadTaskService.list(request), request);
    }

    /**
     * Copies paging data from the request and page, then builds each row's progress. Percent is
     * count*100/totalCount with integer division, for example 7 of 9 files gives 77. A zero total
     * count shows "-/-" and 0 percent, and a zero total size shows "-/-" as text.
     */
    private ListDownloadResultTaskResponse transfer(IPage<DownloadTaskBean> page, ListDownloadResultTaskRequest request){
        ListDownloadResultTaskResponse response = new ListDownloadResultTaskResponse();
        response.setPage(request.getPage());
        response.setPageSize(request.getPageSize());
        response.setTotal(page.getTotal());
        response.setTotalPage(page.getPages());
        response.setList(page.getRecords().stream().map(item -> {
            DownloadResultFileModel model = new DownloadResultFileModel();
            model.setId(item.getId());
            model.setJobId(item.getJobId());
            model.setOrder(item.getNumber());
            model.setName(item.getName());
            model.setTaskGroupName(item.getTaskGroupName());
            model.setPriority(item.getPriority());
            model.setState(DownloadResultFileUtils.transferState(item.getState()));
            model.setCompleteNumber(item.getCount());
            Integer totalCount = item.getTotalCount();
            model.setTotalNumber(totalCount);
            model.setCompleteSize(item.getSize());
            model.setTotalSize(item.getTotalSize());

            // Speed comes from the in-memory listener registry keyed by task id, not from the
            // stored row.
            String totalSpeed = DownloadProgressListenerHolder.totalSpeed(item.getId());
            UploadFileModel.Progress progress = new UploadFileModel.Progress();
            progress.setSpeed(totalSpeed);

            if(totalCount > 0) {
                int progressValue = item.getCount()*100/totalCount;
                progress.setProgress(progressValue);
                model.setFileCount(item.getCount() + "/" + totalCount);
            } else {
                progress.setProgress(0);
                model.setFileCount("-/-");
            }

            if(item.getTotalSize() > 0) {
                progress.setProgressText(progressText(item.getSize(), item.getTotalSize()));
            } else {
                progress.setProgressText("-/-");
            }
            model.setProgress(progress);

            return model;
        }).collect(Collectors.toList()));
        return response;
    }

    /**
     * Picks the unit from totalSize alone and prints both values with two decimals in that unit,
     * using the default locale. The bounds are strict: totalSize 1024 stays "512B/1024B", size 512
     * of 2048 gives "0.50KB/2.00KB", and 1610612736 of 3221225472 gives "1.50GB/3.00GB".
     */
    static String progressText(Long size, Long totalSize){
        String text = size + "B/" + totalSize + "B";
        if (totalSize > 1024 * 1024 * 1024) {
            text = String.format("%.2f", size / (1024.0 * 1024.0 * 1024.0)) + "GB/" + String.format("%.2f", totalSize / (1024.0 * 1024.0 * 1024.0)) + "GB";
        } else if (totalSize > 1024 * 1024) {
            text = String.format("%.2f", size / (1024.0 * 1024.0)) + "MB/" + String.format("%.2f", totalSize / (1024.0 * 1024.0)) + "MB";
        } else if (totalSize > 1024) {
            text= String.format("%.2f", size / 1024.0) + "KB/" + String.format("%.2f", totalSize / 1024.0) + "KB";
        }
        return text;
    }

    @Override
    public List<DownloadTaskBean> listForResume() {
        return iDownloadTaskService.listForResume();
    }

    @Override
    public void resumeWorkspace() {
        try {
            List<DownloadTaskBean> downloadTaskBeans = iDownloadTaskService.listForResume();
            for(DownloadTaskBean downloadTaskBean : downloadTaskBeans) {
                resume(downloadTaskBean);
            }
        } catch (Exception e) {
            log.error("resume workspace error", e);
        }
    }

    @Override
    public void updateProgress(DownloadTaskBean task){
        iDownloadTaskService.updateProgress(task);
    }

    @Override
    public List<PreviewDownloadResultResponse> preview(PreviewDownloadResultRequest request){
        List<PreviewDownloadResultResponse> previewDownloadResultResponses = new ArrayList<>();
        ListResultFilesByJobIdRequest jobIdRequest = new ListResultFilesByJobIdRequest();
        jobIdRequest.setGroupId(request.getId());
        jobIdRequest.setJobId(request.getSubId());
        jobIdRequest.setType(2);
        if (null!=request.getType()){
            jobIdRequest.setType(request.getType());
        }

        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(request.getFarmId());
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();

        List<ResultFileModelBean> resultFiles = transporterApi.findResultFilesByJobId(endpoint, jwtToken, jobIdRequest);
        if (resultFiles.isEmpty()) {
            return previewDownloadResultResponses;
        }
        for (ResultFileModelBean resultFile : resultFiles){
            PreviewDownloadResultResponse response = new PreviewDownloadResultResponse();
            response.setId(resultFile.getId());
            response.setPreSignedUrl(resultFile.getPreSignedUrl());
            previewDownloadResultResponses.add(response);
        }
        return previewDownloadResultResponses;
    }

    @Override
    public ResponseEntity<InputStreamResource> previewThumbnail(PreviewThumbnailRequest request) {
        try{
            log.info("{}",request);
            ListResultFilesByJobIdRequest jobIdRequest = new ListResultFilesByJobIdRequest();
            jobIdRequest.setGroupId(request.getJobId());
            jobIdRequest.setType(request.getType());
            jobIdRequest.setJobId(request.getSubId());
            TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(request.getFarmId());
            String jwtToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();

            // 路径: {appdata}/XneoYs/{user}/thumbnail/{jobId}
            Path root = Paths.get(System.getenv("appdata"), "XneoYs", GlobalConfig.currentUserId,"thumbnail", request.getJobId().toString());
            // Creating the directory up front lets the existence check and the downloads below
            // work on a first request for this job.
            Files.createDirectories(root);

            List<ResultFileModelBean> files = transporterApi.findResultFilesByJobId(endpoint, jwtToken, jobIdRequest);

            int total = files.size();
            log.info("\u4ece\u670d\u52a1\u5668\u3010{}\u3011\u83b7\u53d6\u5230\u603b\u8ba1{}\u4e2a\u6587\u4ef6\u5f85\u4e0b\u8f7d", endpoint,total);
            if(total==0){
                return ResponseEntity.notFound().build();
            }

            // Without a filter the first listed file is served. A filter may name any file, and
            // only the path test below checks it, not the listed names.
            String fileName = files.get(0).getName();
            if (null!=request.getFilter()){
                fileName = request.getFilter();
            }
            Path path = Path.of(root.toString(), fileName);
            // 只允许读取缩略图目录内的文件
            if (!path.normalize().startsWith(root.normalize())) {
                // For example, a filter of "../x.png" normalizes to a path outside root and ends
                // here.
                return ResponseEntity.notFound().build();
            }
            //已经下载完成的不需要重复下载
            if(!Files.exists(path)) {
                // When the requested file is absent, every listed file is fetched, not just the
                // requested one, and any name that would resolve outside root is skipped.
                for(ResultFileModelBean file : files) {
                    String preSignedUrl = file.getPreSignedUrl();
                    Path target = Path.of(root.toString(), file.getName());
                    if (!target.normalize().startsWith(root.normalize())) {
                        continue;
                    }
                    log.info("\u6587\u4ef6 {} \u8fdb\u884c\u4e0b\u8f7d", target);
                    // Given the pre-signed URL and the target path; the requested file is opened
                    // right after this loop.
                    HttpDownloader.start(preSignedUrl, target);
                }
            } else {
                log.info("\u4ece\u670d\u52a1\u5668\u3010{}\u3011\u83b7\u53d6\u5230\u603b\u8ba1{}\u4e2a\u6587\u4ef6\u5df2\u4e0b\u8f7d\u8fc7", endpoint,total);
            }
            log.info("\u4ece\u672c\u5730\u8bfb\u53d6\u6587\u4ef6:{}",path);
            File file = path.toFile();
            // The stream becomes the response body, so it is not closed in this method; if the
            // file is still absent, this throws and the outer catch returns 404.
            FileInputStream inputStream = new FileInputStream(file);
            HttpHeaders headers = new HttpHeaders();

            // 安全地添加包含文件名的 Content-Disposition header
            try {
                // Uses the RFC 5987 filename* form. URLEncoder encodes a space as "+", so it is
                // turned into "%20".
                String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replace("+", "%20");
                headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename*=UTF-8''" + encodedFileName);
            } catch (Exception e) {
                // 如果编码失败，使用原始文件名（作为兜底方案）
                log.error("\u7f16\u7801\u6587\u4ef6\u540d\u5931\u8d25: {}", fileName, e);
                headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + fileName + "\"");
            }
            // Sent as octet-stream with the local file's length, whatever the thumbnail's format.
            headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);
            return ResponseEntity.ok()
                    .headers(headers)
                    .contentLength(file.length())
                    .body(new InputStreamResource(inputStream));
        } catch (Exception e) {
            log.error("\u4e0b\u8f7d\u6587\u4ef6\u5f02\u5e38", e);
            return ResponseEntity.notFound().build();
        }
    }

    @Override
    public PreviewNamesResponse previewNames(PreviewNamesRequest request){
        PreviewNamesResponse previewNamesResponse = new PreviewNamesResponse();
        try{
            ListResultFilesByJobIdRequest jobIdRequest = new ListResultFilesByJobIdRequest();
            jobIdRequest.setGroupId(request.getJobId());
            jobIdRequest.setJobId(request.getSubId());
            jobIdRequest.setType(2);
            //获取下载的文件
            TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(request.getFarmId());
            String jwtToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();

            List<ResultFileModelBean> resultFiles = transporterApi.findResultFilesByJobId(endpoint, jwtToken, jobIdRequest);
            // Sorted by id with null ids first; null entries and null names are dropped, so the
            // name list can be shorter than the server's file count.
            List<String> names = Optional.ofNullable(resultFiles)
                    .orElseGet(Collections::emptyList)
                    .stream()
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(
                            ResultFileModelBean::getId,
                            Comparator.nullsFirst(Comparator.naturalOrder())
                    ))
                    .map(ResultFileModelBean::getName)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            previewNamesResponse.setNames(names);

            // 路径: {appdata}/XneoYs/{user}/thumbnail/{jobId}
            Path root = Paths.get(System.getenv("appdata"), "XneoYs", GlobalConfig.currentUserId,"thumbnail", request.getJobId().toString());
            // localDir is set before the directory is created, so the caller gets the path even if
            // creation fails.
            previewNamesResponse.setLocalDir(root.toString());
            Files.createDirectories(root);

            int total = resultFiles.size();
            log.info("\u7f29\u7565\u56fe\u5217\u8868\uff0c\u4ece\u670d\u52a1\u5668\u3010{}\u3011\u83b7\u53d6\u5230\u603b\u8ba1{}\u4e2a\u6587\u4ef6\u5f85\u4e0b\u8f7d", endpoint,total);
            if(total==0){
                return previewNamesResponse;
            }
            // Unlike previewThumbnail, each file is checked on its own, so only the missing files
            // are fetched.
            for(ResultFileModelBean file : resultFiles) {
                String preSignedUrl = file.getPreSignedUrl();
                Path target = Path.of(root.toString(), file.getName());
                if (!target.normalize().startsWith(root.normalize())) {
                    continue;
                }
                //已经下载完成的不需要重复下载
                if(!Files.exists(target)) {
                    log.info("\u7f29\u7565\u56fe\u5217\u8868,\u6587\u4ef6 {} \u8fdb\u884c\u4e0b\u8f7d", target);
                    HttpDownloader.start(preSignedUrl, target);
                }else {
                    log.info("\u7f29\u7565\u56fe\u5217\u8868\uff0c\u4ece\u670d\u52a1\u5668\u3010{}\u3011\u83b7\u53d6\u5230\u603b\u8ba1{}\u4e2a\u6587\u4ef6\u5df2\u4e0b\u8f7d\u5b8c", endpoint,total);
                }
            }

        } catch (Exception e) {
            log.error("\u7f29\u7565\u56fe\u5217\u8868\uff0c\u4e0b\u8f7d\u6587\u4ef6\u5f02\u5e38", e);
        }
        return previewNamesResponse;
    }
    /**
     * Shared by findByBigPriority, syncState, findByJobIdAndAuto and updateSubJobId, so only one
     * of them runs at a time in this instance; being reentrant, it also admits nested locking from
     * the same thread.
     */
    ReentrantLock queryLock = new ReentrantLock();

    @Override
    public ActiveDownloadProcessor.ActiveDownloadMode findByBigPriority() {
        try{
            queryLock.lock();
            List<DownloadTaskBean> taskBeans = iDownloadTaskService.findByPriority();
            for(DownloadTaskBean taskBean : taskBeans) {
                DownloadFileBean downloadFileBean = iDownloadFileService.findDownloadByTaskId(taskBean.getId());
                if(downloadFileBean == null){
                    continue;
                }

                // A task already RUNNING skips the refresh and the downloading check and goes
                // straight to claiming its file.
                if(!Objects.equals(taskBean.getState(), DownloadTaskState.RUNNING)){
                    iDownloadTaskService.updateProgress(taskBean);
                    boolean downloading = iDownloadTaskService.downloading(taskBean);
                    if(!downloading){
                        continue;
                    }
                }

                // The remark is cleared so that error text from an earlier attempt does not stay
                // on a file that is downloading again.
                downloadFileBean.setState(DownloadFileState.ING);//下载中
                downloadFileBean.setRemark("");
                iDownloadFileService.updateStateAndRemark(downloadFileBean);

                ActiveDownloadProcessor.ActiveDownloadMode activeDownloadMode = new ActiveDownloadProcessor.ActiveDownloadMode();
                activeDownloadMode.setTaskBean(taskBean);
                activeDownloadMode.setFileBean(downloadFileBean);
                return activeDownloadMode;
            }
        }finally {
            queryLock.unlock();
        }
        return null;
    }

    @Override
    public void syncState() {
        try{
            queryLock.lock();

            List<DownloadTaskBean> downloadTaskBeans = iDownloadTaskService.listForSyncState();
            for(DownloadTaskBean task : downloadTaskBeans) {
                syncState0(task);
            }
        }finally {
            queryLock.unlock();
        }
    }

    /**
     * Rolls per-file state counts into the task. While any file is downloading, only size and
     * count are written, and only when the success count changed. Otherwise the first matching
     * rule wins: any queued file gives QUEUE, then any paused gives PAUSE, then any failure gives
     * FAILURE, then any success gives SUCCESS and archives the task. Example: 3 successes, 1
     * paused and nothing queued give PAUSE with count 3.
     */
    void syncState0(DownloadTaskBean task) {
        String taskId = task.getId();
        try {
            List<FileStateClassify> fileStateClassifies = iDownloadFileService.listForStateClassify(taskId);
            // 按文件状态统计数量 更新任务进度和状态
            long totalSize = 0;
            int totalCount = 0;
            int pausedCount = 0;
            int queueCount = 0;
            int downloadingCount = 0;
            int failureCount = 0;
            // Only SUCCESS rows add to size and count; any state outside queued, joining, paused,
            // downloading and success is counted as a failure.
            for(FileStateClassify classify : fileStateClassifies) {
                if(Objects.equals(DownloadFileState.QUEUE, classify.getState()) ||
                        Objects.equals(DownloadFileState.JOIN_QUEUE, classify.getState()) ){
                    queueCount += classify.getTotalCount();
                } else if(Objects.equals(DownloadFileState.PAUSED, classify.getState())) {
                    pausedCount += classify.getTotalCount();
                } else if(Objects.equals(DownloadFileState.ING, classify.getState())) {
                    downloadingCount += classify.getTotalCount();
                } else if(Objects.equals(DownloadFileState.SUCCESS, classify.getState())) {
                    totalSize += classify.getTotalSize();
                    totalCount += classify.getTotalCount();
                } else {
                    failureCount += classify.getTotalCount();
                }
            }

            if(downloadingCount > 0){
                // Comparing counts means a running task is rewritten only when a file has finished
                // since the last sync.
                if(!Objects.equals(task.getCount(), totalCount)){
                    task.setSize(totalSize);
                    task.setCount(totalCount);
                    iDownloadTaskService.updateRunningProgress(task);
                }
            } else {
                task.setSize(totalSize);
                task.setCount(totalCount);

                if(queueCount > 0){
                    task.setState(DownloadTaskState.QUEUE);
                    iDownloadTaskService.updateProgress(task);
                } else if(pausedCount > 0){
                    // Terminal states stamp the end time and drop the task's progress listener;
                    // QUEUE keeps the listener because files remain to download.
                    task.setState(DownloadTaskState.PAUSE);
                    task.setDownloadEndTime(System.currentTimeMillis());
                    iDownloadTaskService.updateTerminatedProgress(task);
                    DownloadProgressListenerHolder.remove(taskId);
                } else if(failureCount > 0){
                    task.setState(DownloadTaskState.FAILURE);
                    task.setDownloadEndTime(System.currentTimeMillis());
                    iDownloadTaskService.updateTerminatedProgress(task);
                    DownloadProgressListenerHolder.remove(taskId);
                } else if(totalCount > 0){
                    // Reached only when nothing is queued, paused or failed and at least one file
                    // succeeded; when every count is zero, nothing is written at all.
                    task.setState(DownloadTaskState.SUCCESS);
                    task.setDownloadEndTime(System.currentTimeMillis());
                    iDownloadTaskService.updateTerminatedProgress(task);
                    DownloadProgressListenerHolder.remove(taskId);
                    //归档任务
                    archive(task);
                }
            }
        } catch (Exception e) {
            // Errors are logged per task, so syncState goes on with the next task.
            log.error("sync task state error", e);
        }
    }

    @Override
    public DownloadTaskBean findByJobIdAndAuto(Long jobId, Integer auto){
        try{
            queryLock.lock();
            return iDownloadTaskService.findByJobIdAndAuto(jobId, auto);
        }finally {
            queryLock.unlock();
        }
    }

    @Override
    public void updateSubJobId(DownloadTaskBean downloadTaskBean){
        try{
            queryLock.lock();
            iDownloadTaskService.updateSubJobId(downloadTaskBean);
        }finally {
            queryLock.unlock();
        }
    }

    /**
     * 解压或移动云盘下载的文件
     * @param taskBean 任务
     * @param fileBean 文件
     * @param target 目标
     * @param targetTmp 临时目标
     */
    @Override
    public void extract(NetDiskTaskBean taskBean, DownloadFileBean fileBean,  Path target, final Path targetTmp) {
        // No modified-time policy is applied here; any failure, including a failed move, is logged
        // and not rethrown.
        try{
            // Net-disk files always get a unique name. A .7z archive is extracted only when the
            // file type is 1; any other file, .7z included, is moved to the target.
            Integer duplicateFileNamePolicy = 2;//生成唯一文件名
            String path = target.toString();
            if(path.endsWith(".7z") && Objects.equals(1, fileBean.getType())){
                List<String> files = new ArrayList<>();
                extract(targetTmp, duplicateFileNamePolicy,files, fileBean);
            }else{
                // generateUniqueName receives the intended path; the move then goes to the path it
                // returns, replacing any file already there.
                Path targetPath = FileNameUtils.generateUniqueName(target.toString());
                Files.move(targetTmp, targetPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            log.error("net disk extract file [{}] error", target, e);
        }
    }

    /**
     * 下载 并 解压 结果文件
     * @param taskBean 任务
     * @param fileBean 文件
     * @param target 目标
     * @param targetTmp 临时目标
     */
    @Override
    public void extract(DownloadTaskBean taskBean, DownloadFileBean fileBean,  Path target, final Path targetTmp) {
        try{
            Integer duplicateFileNamePolicy = taskBean.getDuplicateFileNamePolicy();
            String path = target.toString();
            if(path.endsWith(".7z")){

                List<String> files = new ArrayList<>();
                extract(targetTmp, duplicateFileNamePolicy, files, fileBean);
                // Unpacked names are resolved against target's parent and stamped with one shared
                // current time; only moved files use the file row's createTime.
                if(Objects.equals(taskBean.getModifiedTimePolicy(), 1)){//当前时间
                    long timeMillis = System.currentTimeMillis();
                    String root = target.getParent().toString();
                    for(String file : files) {
                        Path extractFilePath = Paths.get(root, file);
                        setLastModifiedTime(extractFilePath, timeMillis);
                    }
                }
            }else{
                if(Objects.equals(duplicateFileNamePolicy, 1)) {//同名覆盖
                    Files.move(targetTmp, target, StandardCopyOption.REPLACE_EXISTING);
                    if (Objects.equals(taskBean.getModifiedTimePolicy(), 2)) {//任务开始时间
                        setLastModifiedTime(target, fileBean.getCreateTime());
                    }
                } else  if(Objects.equals(duplicateFileNamePolicy, 2)) {//生成唯一文件名
                    Path targetPath = FileNameUtils.generateUniqueName(target.toString());
                    Files.move(targetTmp, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    if(Objects.equals(taskBean.getModifiedTimePolicy(), 2)){//任务开始时间
                        setLastModifiedTime(targetPath, fileBean.getCreateTime());
                    }
                }else {//跳过
                    try{
                        Files.move(targetTmp, target);
                        if(Objects.equals(taskBean.getModifiedTimePolicy(), 2)){//任务开始时间
                            setLastModifiedTime(target, fileBean.getCreateTime());
                        }
                    } catch (Exception e) {
                        // Only the two paths are logged, without the exception, and the outer
                        // catch is not reached.
                        log.error("move file from [{}] to [{}] error", targetTmp, target);
                    }
                }
            }
        } catch (Exception e) {
            log.error("extract file [{}] error", target, e);
        }
    }

    /**
     * IOExceptions are swallowed, so a file that is missing or cannot be touched simply keeps its
     * current time.
     */
    void setLastModifiedTime(Path target, long millis){
        try {
            FileTime time = FileTime.fromMillis(millis);
            Files.setLastModifiedTime(target, time);
        } catch (IOException e) {
        }
    }

    /**
     * Builds a 7-Zip command line. The x command extracts with full paths into the archive's own
     * directory, and -y answers every prompt with yes. The -ao switch maps policy 1 to overwrite
     * all, 2 to auto-rename the extracted files, and anything else to skip existing files; -bb3
     * raises output detail. files is handed to ProcessUtils.unzip and read afterwards as the
     * unpacked names. Everything after the call runs only on exit code 0.
     */
    void extract(Path target, Integer duplicateFileNamePolicy, final List<String> files, DownloadFileBean fileBean){
        String[] commandLine = new String[7];
        commandLine[0] = PathUtils.sevenZipExe();
        commandLine[1] = "x";
        commandLine[2] = target.toString();
        commandLine[3] = "-y";
        commandLine[4] = "-o" + target.getParent().toString();
        if(Objects.equals(duplicateFileNamePolicy, 1)) {//同名覆盖
            commandLine[5] = "-aoa";
        } else if(Objects.equals(duplicateFileNamePolicy, 2)) {//生成唯一文件名
            commandLine[5] = "-aou";
        } else {
            commandLine[5] = "-aos";
        }
        commandLine[6] = "-bb3";
        if(ProcessUtils.unzip(commandLine, files) == 0) {
            try {
                // The archive is deleted before the name list is written; if the delete throws,
                // the list is not written and the outer catch logs the failure.
                if (GlobalConfig.clearResultZipFile) {
                    Files.delete(target);
                }
                // 定义txt文件路径 (C:\Users\用户名\Documents\XneoYs\xrender\download_files_{jobGroupId}.txt)
                Path path = Paths.get(System.getProperty("user.home"), "/Documents/XneoYs/xrender/download_files_" + fileBean.getJobGroupId() + ".txt");

                try {
                    Path parentDir = path.getParent();
                    // The directory is hidden only when this call creates it; on file systems
                    // without DOS attributes, setAttribute throws and only a warning is logged.
                    if (!Files.exists(parentDir)) {
                        Files.createDirectories(parentDir);

                        // 隐藏新建的目录
                        try {
                            Files.setAttribute(parentDir, "dos:hidden", true);
                        } catch (Exception e) {
                            log.warn("hidden dir fail: {}", parentDir.toAbsolutePath(), e);
                        }
                    }

                    // 准备文件内容
                    List<String> fileContent = new ArrayList<>();
                    // The bracketed remote id heads this archive's section, and its unpacked names
                    // follow it in the file.
                    String searchPattern = "[" + fileBean.getRemoteId() + "]";
                    fileContent.add(searchPattern);
                    fileContent.addAll(files);

                    // 检查文件是否存在
                    if (Files.exists(path)) {
                        // 1. 将文件行读取为流
                        // 2. 检查是否有任何行包含该搜索模式
                        boolean found;
                        // Any line containing the header counts as already recorded, so unpacking
                        // the same remote file again does not append a second section.
                        try (Stream<String> lines = Files.lines(path, StandardCharsets.UTF_8)) {
                            found = lines.anyMatch(line -> line.contains(searchPattern));
                        }

                        if (!found) {
                            // 文件存在但未找到模式 - 追加数据
                            Files.write(path, fileContent, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
                            log.info("add extract file list to txt: {}", path.toAbsolutePath());
                        }
                    } else {
                        // 文件不存在 - 创建并写入数据
                        Files.write(path, fileContent, StandardCharsets.UTF_8);
                        log.info("extract all file list to txt: {}", path.toAbsolutePath());
                    }

                    // 隐藏txt文件
                    try {
                        // The hidden attribute is set on every run, whether the file was just
                        // created or appended to.
                        Files.setAttribute(path, "dos:hidden", true);
                    } catch (Exception e) {
                        log.error("hidden txt fail: {}", path.toAbsolutePath(), e);
                    }
                    // Old records are pruned after each successful write of the list, not on a
                    // schedule.
                    deleteOldTxt();
                } catch (IOException e) {
                    log.error("extract file list to txt fail: {}", e.getMessage(), e);
                    // Rethrown to the outer catch, which logs it again; nothing propagates past
                    // that catch, so extract's caller is not told.
                    throw e;
                }
            } catch (Exception e) {
                log.error("delete file {} error", target, e);
            }
        }
    }

    //删除30天前的txt
    private void deleteOldTxt(){
        // Lists the record directory without recursion and deletes regular files named
        // download_files_*.txt whose modified time is before the cutoff below. A missing directory
        // makes Files.list throw, and the whole pass is only logged.
        try{
            Instant oneMonthAgo = Instant.now().minus(30, ChronoUnit.DAYS);

            // 创建模式匹配器
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:download_files_*.txt");

            // 要搜索的目录
            Path parentDir = Paths.get(System.getProperty("user.home"), "/Documents/XneoYs/xrender");

            log.info("Scanning for old txt files in: {}", parentDir);

            // 使用资源管理流
            try (Stream<Path> matchFiles = Files.list(parentDir)) {
                matchFiles.filter(path -> Files.isRegularFile(path)) // 仅处理常规文件
                        .filter(file -> {
                            // The string test accepts the same names as the glob, so a file passes
                            // if either test accepts it.
                            boolean matches = matcher.matches(file.getFileName());
                            if (!matches) {
                                // 回退方法: 检查文件名字符串
                                String fileName = file.getFileName().toString();
                                matches = fileName.startsWith("download_files_") && fileName.endsWith(".txt");
                            }
                            return matches;
                        })
                        .forEach(oldFile -> {
                            try {
                                log.info("Checking file: {}", oldFile.getFileName());
                                // 获取最后修改时间
                                FileTime lastModified = Files.getLastModifiedTime(oldFile);

                                // 检查文件是否比一个月前更老
                                if (lastModified.toInstant().isBefore(oneMonthAgo)) {
                                    // A failure on one file is logged, and the remaining files are
                                    // still checked.
                                    Files.delete(oldFile);
                                    log.info("Deleted old txt success: {}", oldFile.getFileName());
                                }
                            } catch (IOException e) {
                                log.error("Failed to delete old txt: {}", oldFile.getFileName(), e);
                            }
                        });
            }
        } catch (Exception e) {
            log.error("delete old txt fail: {}", e);
        }
    }

    // 辅助方法：处理文件路径 将{colon}转为: 只保留最后一部分路径
    private String processFilePath(String filePath){
        String filePathWithColon = filePath;

        // 替换路径中的 {colon}
        if (filePathWithColon.contains("{colon}")) {
            filePathWithColon = filePathWithColon.replace("{colon}", ":");
        }

        // 只匹配字母+冒号+斜杠/反斜杠的组合
        Pattern pattern = Pattern.compile("[A-Za-z]:[\\\\/]");
        Matcher matcher = pattern.matcher(filePathWithColon);

        // 查找所有匹配项(路径可能有多个磁盘标识符)
        int lastMatchStart = -1;
        int lastMatchEnd = -1;

        // 找到最后一个磁盘标识符的位置
        while (matcher.find()) {
            lastMatchStart = matcher.start();
            lastMatchEnd = matcher.end();
        }

        // 如果找到磁盘标识符，返回从该标识符开始的部分
        if (lastMatchEnd > 0) {
            return filePathWithColon.substring(lastMatchStart);
        }

        // 如果没找到磁盘标识符，返回原路径
        return filePathWithColon;
    }

    @Override
    public void downloaded(Integer farmId, DownloadFileBean fileBean) {
        try{
            if(Objects.equals(1, fileBean.getDownloaded())) {//已经通知过了
                return;
            }
            TransporterSelector.TransporterInfo transporterInfo = transporterSelector.transporterInfo(farmId);

            String JWTToken = transporterInfo.getJWTToken();
            String endpoint = transporterInfo.getEndpoint();
            DownloadedResultFileRequest request = new DownloadedResultFileRequest();
            request.setId(fileBean.getRemoteId());
            request.setJobGroupId(fileBean.getJobGroupId());
            request.setJobId(fileBean.getJobId());
            transporterApi.downloaded(endpoint, JWTToken, request);
        } catch (Exception e) {
            log.error("call transporter remote resultFilesDownloaded api error", e);
        }
    }

    /**
     * Asks the transporter only whether any result file exists; the list itself is discarded. With
     * a sub job the job-level query uses type 1, otherwise the group-level query in resultFiles is
     * used. A null or empty list gives false.
     */
    private boolean scanResultFiles(DownloadTaskBean taskBean) {
        //从transporter获取文件列表
        Integer farmId = taskBean.getFarm();
        TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();
        List<ResultFileModelBean> resultFiles;
        if(taskBean.getSubJobId() != null) {
            ListResultFilesByJobIdRequest request = new ListResultFilesByJobIdRequest();
            request.setGroupId(taskBean.getJobId());
            request.setJobId(taskBean.getSubJobId());
            request.setType(1);
            resultFiles = transporterApi.findResultFilesByJobId(endpoint, jwtToken, request);
        } else {
            ListResultFilesByGroupIdRequest request = new ListResultFilesByGroupIdRequest();
            request.setGroupId(taskBean.getJobId());

            resultFiles = resultFiles(endpoint, jwtToken, request);
        }
        if (CollectionUtils.isEmpty(resultFiles)){
            return false;
        }
        return true;
    }

    /**
     * Makes a single group query with cursor id 0 and count 1 and copies what comes back; a null
     * or empty reply gives an empty list.
     */
    List<ResultFileModelBean> resultFiles(String endpoint, String JWTToken, ListResultFilesByGroupIdRequest request) {
        List<ResultFileModelBean> resultFiles = new ArrayList<>();

        int count = 1;
        long id = 0;

        request.setId(id);
        request.setCount(count);

        List<ResultFileModelBean> list = transporterApi.findResultFilesByGroupId(endpoint, JWTToken, request);

        if (CollectionUtils.isEmpty(list)) {
            return resultFiles;
        }

        resultFiles.addAll(list);

        return resultFiles;
    }

    @Override
    public List<FindSonResponse> downloadFiles(String taskId){
        DownloadTaskBean downloadTaskBean = iDownloadTaskService.getById(taskId);
        if(downloadTaskBean == null){
            return Collections.emptyList();
        }

        /**
         * 任务下载完成后 只查询成功文件，未完成时返回所有文件
         */
        List<DownloadFileBean> downloadFileBeans = iDownloadFileService.downloadFiles(taskId, downloadTaskBean.isSuccess());
        return transferDownloadFiles(downloadFileBeans);
    }

    /**
     * Maps file rows to display rows. Queued or joining files get 310, paused 312, downloading
     * 311, and success 314. FAILURE_UNKNOWN gets 313 with error -1 and the remark as its text. Any
     * other state keeps the default 310 with no error. The state text is looked up under
     * CODE_PREFIX plus that code.
     */
    List<FindSonResponse> transferDownloadFiles(List<DownloadFileBean> list){
        return list.stream().map(item ->{
            FindSonResponse response = new FindSonResponse();
            response.setId(item.getId().toString());
            response.setFilePath(item.getPath());
            response.setError(0);
            response.setErrorText("");

            int state = 310;//等待
            if(Objects.equals(item.getState(), DownloadFileState.JOIN_QUEUE) || Objects.equals(item.getState(), DownloadFileState.QUEUE)){
                state = 310;
            } else if(Objects.equals(item.getState(), DownloadFileState.PAUSED)){
                state = 312;
            } else if(Objects.equals(item.getState(), DownloadFileState.ING)){
                state = 311;
            } else if(Objects.equals(item.getState(), DownloadFileState.FAILURE_UNKNOWN)){
                state = 313;
                response.setError(-1);
                response.setErrorText(item.getRemark());
            } else if(Objects.equals(item.getState(), DownloadFileState.SUCCESS)){
                state = 314;
            }
            response.setState(state);
            response.setStateText(MessageSourceUtils.getMessage(DownloadFileState.CODE_PREFIX + response.getState()));
            response.setTotalSize(item.getSize());

            UploadFileModel.Progress progress = new UploadFileModel.Progress();
            // Finished files show full progress built from the stored size; other files read live
            // progress from the listener registry by file id, with speed "-" when formatting
            // fails.
            if (state == 314) {
                progress.setProgress(100);
                String displaySize = FileSizeUtils.byteCountToDisplaySize(item.getSize());
                progress.setProgressText(displaySize + "/" + displaySize);
                progress.setSpeed("-");
            } else {
                ProgressModel progressModel = DownloadProgressListenerHolder.progress(item.getId());
                progress.setProgress(progressModel.getProgress());
                progress.setProgressText(progressModel.getText());
                try {
                    progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
                } catch (Exception e) {
                    progress.setSpeed("-");
                }
            }
            response.setProgress(progress);

            // The remaining fields are the same fixed values on every row.
            response.setHash("");
            response.setModTime(0);
            response.setCompleteSize(0L);
            response.setParentId("1741252885266901200");
            response.setNetId("");
            response.setNetKey("");
            response.setPriority(0);
            return response;
        }).collect(Collectors.toList());
    }
}
