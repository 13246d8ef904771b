/*
 * Runs a worker loop that keeps asking the download manager for the highest-priority pending file
 * and downloads it, and sleeps on a shared lock when nothing is pending. The static trigger
 * methods wake sleeping workers, and QUIT_SIGNAL_QUEUE stops them. For each file, download may
 * skip the transfer when the result already exists. Otherwise it refreshes an expired URL through
 * generateDownloadUrl, blocks until diskSpaceCheck passes, then hands the file to the retrying
 * download utility. It records success, pause or failure through the file service and the manager.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeBean;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeRequest;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.DownloadFileUtils;
import com.fenvitor.infra.utils.DownloadResultFileUtils;
import com.fenvitor.infra.utils.FileNameUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(ActiveDownloadProcessor.class);

    /**
     * The lock is static, so every processor instance shares one wait/notify monitor; trigger
     * wakes one waiting worker and triggerAll wakes all of them.
     */
    private static final Object lock = new Object();

    /**
     * Each isQuit call removes at most one element, so one offered signal stops only one
     * processor, and only when that processor next reaches the top of its loop.
     */
    public static final LinkedBlockingQueue<Object> QUIT_SIGNAL_QUEUE = new LinkedBlockingQueue<>();

    private final IDownloadManager iDownloadManager;

    private final IDownloadFileService iDownloadFileService;

    /**
     * Counts resume attempts per task id for this instance only; it is a plain HashMap with no
     * synchronization of its own.
     */
    Map<String, Integer> resumeCounter = new HashMap<>();

    /**
     * StaticObjects.iDownloadManager must already be set when this runs, because the file service
     * is fetched from it here.
     */
    public ActiveDownloadProcessor() {
        this.iDownloadManager = StaticObjects.iDownloadManager;
        this.iDownloadFileService = iDownloadManager.downloadFileService();
    }

    @Override
    public void run() {
        while (true) {
            if (isQuit()) {
                log.info("quit ActiveDownloadProcessor");
                return;
            }
            // A null result means there is no pending work, so the worker waits up to five
            // minutes, or until triggered, before asking again.
            ActiveDownloadMode activeDownloadMode = iDownloadManager.findByBigPriority();
            if (null == activeDownloadMode) {
                waitMoment();
                continue;
            }
            download(activeDownloadMode.getTaskBean(), activeDownloadMode.getFileBean());
        }
    }

    boolean isQuit() {
        return null != QUIT_SIGNAL_QUEUE.poll();
    }

    /**
     * An interrupt is only logged and the loop carries on, so an interrupt by itself does not end
     * run().
     */
    void waitMoment() {
        synchronized (lock) {
            try {
                lock.wait(300_000L);
            } catch (InterruptedException e) {
                log.error("ActiveDownloadProcessor waitMoment error", e);
            }
        }
        log.info("waitMoment ActiveDownloadProcessor");
    }

    public static void trigger() {
        synchronized (lock) {
            lock.notify();
        }
        log.info("trigger ActiveDownloadProcessor");
    }

    public static void triggerAll() {
        synchronized (lock) {
            lock.notifyAll();
        }
        log.info("trigger ActiveDownloadProcessor");
    }

    /**
     * Returns true for the first ten calls per task id and false after that. Calls 1 to 10 store
     * counts 1 to 10, the eleventh call stores 11, and later calls leave the count at 11 without
     * growing it.
     */
    boolean resumeAble(String taskId) {
        Integer count = resumeCounter.get(taskId);
        if (count == null) {
            count = 1;
        } else if (count <= 10){
            count++;
        }
        resumeCounter.put(taskId, count);
        return count <= 10;
    }

    /**
     * Any exception thrown in the steps below marks the file FAILURE_UNKNOWN, with the exception
     * message as the remark, or "unknown" when the exception has no message.
     */
    void download(DownloadTaskBean taskBean, DownloadFileBean fileBean) {
        String taskId = taskBean.getId();
        try {
            // 下载到本地的绝对路径
            Path target = DownloadResultFileUtils.downloadPath(taskBean.getRoot(), fileBean.getPath(), fileBean.getJobGroupId());
            // target must be computed from the file's original path here, before fileBean.setPath
            // further down replaces that path with the temporary one.
            Path targetTmp = FileNameUtils.downloadTmpPath(fileBean, target);
            // When the duplicate-name policy is 3, the file is skipped if the target already
            // exists, or if the job group's list file has a section for it and every entry listed
            // in that section is present.
            if (Objects.equals(taskBean.getDuplicateFileNamePolicy(), 3)) {
                Path path = Paths.get(System.getProperty("user.home"), "/Documents/XneoYs/xrender/download_files_" + fileBean.getJobGroupId() + ".txt");
                AtomicBoolean found = new AtomicBoolean(false);

                if (Files.exists(path)) {
                    String searchPattern = "[" + fileBean.getRemoteId() + "]";

                    List<String> paths = new ArrayList<>();
                    try (Stream<String> lines = Files.lines(path, StandardCharsets.UTF_8)) {
                        AtomicBoolean startCollecting = new AtomicBoolean(false);

                        // The list file is read as sections. A trimmed line equal to [remoteId]
                        // starts collecting, the next line beginning with [ stops it, and the
                        // non-blank lines in between are gathered; for the lines [42], a/b.exr, a
                        // blank line, [43], only a/b.exr is collected.
                        lines.forEach ( line -> {
                            String trimmedLine = line.trim();

                            if (trimmedLine.equals(searchPattern)) {
                                found.set(true);
                                startCollecting.set(true);
                            } else if (startCollecting.get() && trimmedLine.startsWith("[")) {
                                startCollecting.set(false);
                            } else if (startCollecting.get() && !trimmedLine.isEmpty()) {
                                paths.add(trimmedLine);
                            }
                        });

                        // Each collected entry is resolved against the temporary file's parent
                        // directory, and a single missing entry clears found; a header with no
                        // entries under it leaves found true.
                        if (paths.size() > 0) {
                            for (String filePath : paths) {
                                if (!Files.exists(Paths.get(targetTmp.getParent().toString(), filePath))) {
                                    found.set(false);
                                    break;
                                }
                            }
                        }
                    } catch (IOException e) {
                        log.error("download stream reading files fail: {}", path, e);
                    }
                }

                // On a skip the file is recorded as SUCCESS and reported as downloaded without
                // anything being fetched.
                if (Files.exists(target) || found.get()) {
                    log.info("result file [{}] exists, skip download", target);
                    fileBean.setState(Constants.DownloadFileState.SUCCESS);
                    iDownloadFileService.updateState(fileBean);
                    iDownloadManager.downloaded(taskBean.getFarm(), fileBean);
                    return;
                }
            }

            // When the result is false because the response or its URL was missing,
            // generateDownloadUrl has already stored a failure state; when it threw instead, it
            // only wrote a log entry and left the state unchanged.
            if (!generateDownloadUrl(taskBean, fileBean)) {
                return;
            }

            // Blocks this worker and rechecks every 90 seconds until there is enough space. The
            // state check writes the failure remark only on the first pass, and the quit queue is
            // not consulted during the wait.
            while (!diskSpaceCheck(target, fileBean.getSize())) {
                log.error("Insufficient disk capacity for {}", taskBean.getRoot());
                if (!Objects.equals(fileBean.getState(), Constants.DownloadFileState.FAILURE_UNKNOWN)) {
                    fileBean.setState(Constants.DownloadFileState.FAILURE_UNKNOWN);
                    fileBean.setRemark("Insufficient disk capacity -> " + taskBean.getRoot());
                    iDownloadFileService.updateStateAndRemark(fileBean);
                }
                BlockUtils.sleep(90_000L);
            }

            // The store write is skipped when the file already carries the in-progress state.
            if (!Objects.equals(fileBean.getState(), Constants.DownloadFileState.ING)) {
                fileBean.setState(Constants.DownloadFileState.ING);
                fileBean.setRemark("");
                iDownloadFileService.updateStateAndRemark(fileBean);
            }

            // From here on, the bean's path is the temporary file that the download utility writes
            // to; extract later receives both the target and the temporary path.
            fileBean.setPath(targetTmp.toString());
            log.info("task [{}] start download file {}", taskId, fileBean);
            AtomicBoolean runnable = ProcessorHolder.runnableFlag(taskId);
            DownloadFileResult result = DownloadFileUtils.downloadFileWithAutoRetry(taskBean.getFarm(), fileBean, runnable, true);
            log.info("task [{}] end download file {} result:{}", taskId, fileBean, result);
            if (result.isSuccessful()) {
                fileBean.setState(Constants.DownloadFileState.SUCCESS);
                iDownloadFileService.updateState(fileBean);
                // The state is stored as SUCCESS before extraction, so if extract throws, the
                // catch below overwrites it with FAILURE_UNKNOWN.
                iDownloadManager.extract(taskBean, fileBean, target, targetTmp);
                iDownloadManager.downloaded(taskBean.getFarm(), fileBean);
                return;
            }
            // 暂停时不按失败处理，未完成的文件标记为已暂停
            if (!Objects.equals(result.getErrorCode(), "paused")) {
                fileBean.setState(Constants.DownloadFileState.FAILURE_UNKNOWN);
                fileBean.setRemark(result.getErrorCode() + ":" + result.getErrorMessage());
                iDownloadFileService.updateStateAndRemark(fileBean);
            } else {
                // The stored record is read again because it may already be SUCCESS, and in that
                // case the pause does not downgrade it to PAUSED.
                DownloadFileBean bean = iDownloadFileService.findById(fileBean.getId());
                if (!Objects.equals(bean.getState(), Constants.DownloadFileState.SUCCESS)) {
                    fileBean.setState(Constants.DownloadFileState.PAUSED);
                    fileBean.setRemark("");
                    iDownloadFileService.updateStateAndRemark(fileBean);
                }
            }
        } catch (Exception e) {
            log.error("task [{}] download file {} error", taskId, fileBean, e);
            fileBean.setState(Constants.DownloadFileState.FAILURE_UNKNOWN);
            fileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
            iDownloadFileService.updateStateAndRemark(fileBean);
        }
    }

    /**
     * Returns true at once while the stored URL has not expired. Otherwise it asks the farm's
     * transporter for the file detail and stores the pre-signed URL it returns. A null detail or a
     * null URL records a failure and returns false, while any exception is only logged and returns
     * false.
     */
    public boolean generateDownloadUrl(DownloadTaskBean taskBean, DownloadFileBean downloadFileBean) {
        try {
            if (!downloadFileBean.isExpired()) {
                return true;
            }
            Integer farmId = taskBean.getFarm();
            TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfo(farmId);
            String jwtToken = transporterInfo.getJWTToken();

            String endpoint = transporterInfo.getEndpoint();
            ResultFileAttributeRequest request = new ResultFileAttributeRequest();
            request.setId(downloadFileBean.getRemoteId());
            request.setType("1");
            ResultFileAttributeBean resultFileAttributeBean = StaticObjects.transporterApi.resultFileDetail(endpoint, jwtToken, request, 9);
            if (resultFileAttributeBean == null) {
                downloadFileBean.setState(Constants.DownloadFileState.FAILURE_UNKNOWN);
                downloadFileBean.setRemark("transporter server error");
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
                return false;
            }

            if (resultFileAttributeBean.getPreSignedUrl() == null) {
                downloadFileBean.setState(Constants.DownloadFileState.FAILURE_UNKNOWN);
                downloadFileBean.setRemark("File Not Found");
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
                return false;
            }

            // 预签名地址可直接用于下载，不写入日志
            log.info("result file generate download url {}", downloadFileBean.getId());

            downloadFileBean.setUrl(resultFileAttributeBean.getPreSignedUrl());
            iDownloadFileService.refreshUrl(downloadFileBean);
        } catch (Exception e) {
            log.error("generate Download Url error", e);
            return false;
        }
        return true;
    }

    /**
     * Passes only when more than 1 GiB (1,073,741,824 bytes) is usable and the usable space is
     * also larger than the file: 2 GiB free passes a 1.5 GiB file but fails a 3 GiB one. Errors
     * from creating the directory are ignored, and any later error returns true, so a check that
     * cannot run never blocks a download.
     */
    public boolean diskSpaceCheck(Path target, long size) {
        try {
            Path parent = target.getParent();
            try {
                Files.createDirectories(parent);
            } catch (IOException ignored) {
            }
            FileStore store = Files.getFileStore(parent);
            long usableSpace = store.getUsableSpace();
            return usableSpace > 1024 * 1024 * 1024 && usableSpace > size;
        } catch (Exception e) {
            log.error("disk Space Check error {}", GlobalConfig.downloadRoot, e);
            return true;
        }
    }

    @Data
    public static class ActiveDownloadMode {

        private DownloadTaskBean taskBean;
        private DownloadFileBean fileBean;
    }

}
