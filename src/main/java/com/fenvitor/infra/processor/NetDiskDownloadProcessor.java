/*
 * Downloads one file of a net-disk task and records each state change through the download file
 * service. run waits while the disk is short of space and skips files already stored as paused or
 * succeeded. It then marks the file in progress, and for result tasks it expands placeholders in
 * the global download root from mission details before joining the file's relative path. The file
 * is fetched to a temporary path with automatic retries. On success the manager's extract is
 * called; a pause is kept unless the stored state is already success; any other outcome or
 * exception marks the file failed with a remark. The shared runnable flag lets callers stop the
 * work between steps and during the transfer.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.DownloadFileUtils;
import com.fenvitor.infra.utils.FileNameUtils;
import com.fenvitor.transport.model.DownloadFileResult;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetDiskDownloadProcessor implements Runnable {

    private final static Logger log = LoggerFactory.getLogger(NetDiskDownloadProcessor.class);

    private final DownloadFileBean downloadFileBean;
    private final NetDiskTaskBean taskBean;
    private final IDownloadManager iDownloadManager;
    private final IDownloadFileService iDownloadFileService;
    private final AtomicBoolean runnable;

    public NetDiskDownloadProcessor(DownloadFileBean downloadFileBean,
                                    NetDiskTaskBean taskBean,
                                    AtomicBoolean runnable) {
        this.downloadFileBean = downloadFileBean;
        this.taskBean = taskBean;
        // Takes the manager from StaticObjects, so that must be set before construction, and gets
        // the file service from the manager.
        this.iDownloadManager = StaticObjects.iDownloadManager;
        this.iDownloadFileService = this.iDownloadManager.downloadFileService();
        this.runnable = runnable;
    }

    private boolean isInterrupt() {
        return !runnable.get();
    }

    @Override
    public void run() {
        String taskId = taskBean.getId();

        try {
            if (isInterrupt()) {
                return;
            }
            //磁盘容量检查
            while (!diskSpaceCheck()) {
                // Sleeps 90 seconds before each recheck, so a full disk holds this thread until
                // space frees up or the flag is cleared. The failure state and remark are written
                // only when the bean is not already FAILURE_UNKNOWN, so later cycles do not
                // rewrite them.
                BlockUtils.sleep(90_000L);
                if (isInterrupt()) {
                    return;
                }
                log.error("Insufficient disk capacity for {}", GlobalConfig.downloadRoot);
                if (!Objects.equals(downloadFileBean.getState(), DownloadFileState.FAILURE_UNKNOWN)) {
                    downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                    downloadFileBean.setRemark("Insufficient disk capacity -> " + taskBean.getLocalPath());
                    iDownloadFileService.updateStateAndRemark(downloadFileBean);
                }
            }

            //文件状态是否已经结束
            if (stateCheck()) {
                return;
            }
            downloadFileBean.setState(DownloadFileState.ING);
            // Clears any earlier reason, such as the disk message, while the download runs.
            downloadFileBean.setRemark("");
            iDownloadFileService.updateStateAndRemark(downloadFileBean);

            //增加文件名的自定义规则
            if (taskBean.isResultTask()) {
                MissionDetail missionDetail = StaticObjects.hippoApi.missionDetail(downloadFileBean.getJobGroupId());
                String root = GlobalConfig.downloadRoot;
                // Placeholders {1} to {5} are replaced by the mission name without its last
                // extension, the task name, the first ten characters of the submit time, the
                // mission number and the scene name. All except the date are cleaned by
                // pathSegment. Example: root D:/out/{1}/{5}, name a.b.scene and no scene name give
                // D:/out/a.b/.
                if (root.contains("{1}")) {
                    String name=missionDetail.getName();
                    if (missionDetail.getName().contains(".")) {
                        int i = missionDetail.getName().lastIndexOf(".");
                        name=missionDetail.getName().substring(0, i);
                    }
                    name = pathSegment(name);
                    root = root.replace("{1}", name);
                }
                if (root.contains("{2}")) {
                    root = root.replace("{2}", pathSegment(missionDetail.getTaskName()));
                }
                if (root.contains("{3}")) {
                    String submitTime = missionDetail.getSubmitTime();
                    // A blank submit time, or one shorter than ten characters, leaves {3} in the
                    // path unchanged.
                    if (StringUtils.isNotBlank(submitTime) && submitTime.length() >= 10) {
                        root = root.replace("{3}", submitTime.substring(0, 10));
                    }
                }
                if (root.contains("{4}")) {
                    root = root.replace("{4}", pathSegment(missionDetail.getNumber()));
                }

                if (root.contains("{5}")) {
                    String sceneName = missionDetail.sceneName();
                    if (sceneName != null) {
                        root = root.replace("{5}", pathSegment(sceneName));
                    }else {
                        // Removes the placeholder together with a following slash, so no empty
                        // folder level is left.
                        root = root.replace("{5}/", "").replace("{5}", "");
                    }
                }
                Path relative = Paths.get(downloadFileBean.getPath()).normalize();
                // Path.startsWith compares whole name elements, so ../x is rejected while a name
                // like ..x is allowed. The IOException reaches the catch below and marks the file
                // failed.
                if (relative.startsWith("..")) {
                    throw new IOException("invalid file path: " + downloadFileBean.getPath());
                }
                String path = Paths.get(root, downloadFileBean.getPath()).toString();
                downloadFileBean.setPath(path);
            }

            Path target = Paths.get(downloadFileBean.getPath());
            // target keeps the final location. The bean's path points at the temporary file during
            // the transfer, and extract receives both paths.
            Path targetTmp = FileNameUtils.downloadTmpPath(downloadFileBean,target);
            downloadFileBean.setPath(targetTmp.toString());
            log.info("task [{}] start download file {}", taskId, downloadFileBean);
            //开始自动下载文件
            DownloadFileResult result =
                    DownloadFileUtils.downloadFileWithAutoRetry(taskBean.getFarmId(),
                            downloadFileBean,
                            runnable,
                            false);
            log.info("task [{}] end download file {} result:{}", taskId, downloadFileBean, result);
            if (result.isSuccessful()) {
                downloadFileBean.setState(DownloadFileState.SUCCESS);
                iDownloadFileService.updateState(downloadFileBean);
                iDownloadManager.extract(taskBean,downloadFileBean,target,targetTmp);
                return;
            }
            // Any error code other than paused is a failure, and its remark stores the code and
            // message joined by a colon.
            if(!Objects.equals(result.getErrorCode(), "paused")){
                downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
                downloadFileBean.setRemark(result.getErrorCode() + ":" + result.getErrorMessage());
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
                return;
            }
            //如果是暂停的，看看数据库中文件是否已经下载完成
            DownloadFileBean bean = iDownloadFileService.findById(downloadFileBean.getId());
            if (!Objects.equals(bean.getState(), DownloadFileState.SUCCESS)) {
                //未完成的话，标记为暂停
                downloadFileBean.setState(DownloadFileState.PAUSED);
                downloadFileBean.setRemark("");
                iDownloadFileService.updateStateAndRemark(downloadFileBean);
            }
        } catch (Exception e) {
            log.info("task [{}] upload file {} error", taskId, downloadFileBean, e);
            downloadFileBean.setState(DownloadFileState.FAILURE_UNKNOWN);
            downloadFileBean.setRemark(e.getMessage() == null ? "unknown" : e.getMessage());
            iDownloadFileService.updateStateAndRemark(downloadFileBean);
        }
    }

    /**
     * Checks the store holding the parent folder of the task's local path, creating that folder
     * first and ignoring a failure to do so. The check needs more than 1073741824 bytes free and
     * more than the file size, so a 3 GiB file on a disk with 2 GiB free waits. Any other error,
     * including a path with no parent, returns true and lets the download go ahead.
     */
    public  boolean diskSpaceCheck() {
        try {
            Path path = Paths.get(taskBean.getLocalPath());
            try {
                path = path.getParent();
                Files.createDirectories(path);
            } catch (IOException e) {
                //忽略，继续检查磁盘空间
            }

            FileStore store = Files.getFileStore(path);
            long usableSpace = store.getUsableSpace();

            return usableSpace > 1024 * 1024 * 1024 && usableSpace > downloadFileBean.getSize();
        } catch (Exception e) {
            log.error("disk Space Check error {}", GlobalConfig.downloadRoot, e);
            return true;
        }
    }

    /**
     * Builds one folder name: backslash, slash, colon, asterisk, question mark, double quote,
     * angle brackets and pipe become underscores, and the result is trimmed. A bare . or ..
     * becomes _ or __. Example: A/B:C gives A_B_C.
     */
    private static String pathSegment(String value) {
        String segment = value.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (".".equals(segment) || "..".equals(segment)) {
            segment = segment.replace('.', '_');
        }
        return segment;
    }

    /**
     * Reads the stored copy by id rather than this instance's fields.
     */
    public boolean stateCheck() {
        DownloadFileBean bean = iDownloadFileService.getById(downloadFileBean.getId());
        return Objects.equals(bean.getState(), DownloadFileState.PAUSED) ||
                Objects.equals(bean.getState(), DownloadFileState.SUCCESS);
    }

    /**
     * Takes every dependency explicitly instead of reading StaticObjects.
     */
    public NetDiskDownloadProcessor(final DownloadFileBean downloadFileBean, final NetDiskTaskBean taskBean,
                                    final IDownloadManager iDownloadManager, final IDownloadFileService iDownloadFileService,
                                    final AtomicBoolean runnable) {
        this.downloadFileBean = downloadFileBean;
        this.taskBean = taskBean;
        this.iDownloadManager = iDownloadManager;
        this.iDownloadFileService = iDownloadFileService;
        this.runnable = runnable;
    }
}
