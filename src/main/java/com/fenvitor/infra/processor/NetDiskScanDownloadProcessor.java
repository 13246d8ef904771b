/*
 * Scans the remote target of a cloud-disk task, records each remote file as a queued download
 * entry, and then hands the stored entries to NetDiskProcessorHolder for download. run clears the
 * task's earlier entries, marks the scan started, walks either result files or resource files
 * depending on the task's classification, saves what is left, marks success and then dispatches.
 * The target is either one file or a directory tree walked from a queue of directories, with
 * entries saved in batches while the walk runs. The shared runnable flag is checked between steps,
 * and clearing it stops the walk or the dispatch without marking the scan successful. Any
 * exception is logged and reported through scanFailure.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.FileMode;
import com.fenvitor.infra.api.transporter.supports.ListResultFilesRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeBean;
import com.fenvitor.infra.api.transporter.supports.ResultFileAttributeRequest;
import com.fenvitor.infra.api.transporter.supports.ResultFileModelBean;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileRequest;
import com.fenvitor.infra.api.transporter.supports.StatResourceFileResponse;
import com.fenvitor.infra.api.transporter.supports.SubFilesRequest;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.infra.constant.Constants.FileClassify;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.manager.support.Dir;
import com.fenvitor.web.manager.support.DownloadFileWalkModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扫描对应云盘路径文件
 *
 */
@RequiredArgsConstructor
public class NetDiskScanDownloadProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(NetDiskScanDownloadProcessor.class);

    private final INetDiskManager iNetDiskManager;

    private final NetDiskTaskBean taskBean;
    private final IDownloadFileService iDownloadFileService;

    /**
     * Shared stop flag: while it holds true, scanning and dispatching continue, and once it is
     * false each loop returns at its next check.
     */
    private final AtomicBoolean runnable;
    private final TransporterApi transporterApi;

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
            // Earlier entries for this task are deleted first, so a rescan rebuilds the entry set
            // instead of adding to it.
            iDownloadFileService.deleteByTaskId(taskId);
            // The same start time is passed to scan and later to scanSuccess, so both calls refer
            // to one scan run.
            Long startTime = System.currentTimeMillis();
            iNetDiskManager.scan(taskId, startTime);
            DownloadFileWalkModel walkModel = new DownloadFileWalkModel();
            if (Objects.equals(FileClassify.RESULT_FILE, taskBean.getFileClassify())) { // 结果文件
                scanResultFiles(walkModel);
            } else { // 资源文件
                this.scanResourceFiles(walkModel);
            }
            // 扫描中途中断，不保存剩余记录，也不标记扫描成功
            if (isInterrupt()) {
                return;
            }
            List<DownloadFileBean> list = walkModel.getList();
            if (CollectionUtils.isNotEmpty(list)) {
                iDownloadFileService.batchSave(list);
            }// 保存剩余的文件记录
            iNetDiskManager.scanSuccess(taskId, startTime, walkModel);
            log.info("task [{}] scan download files success, total count: {}, total size: {}", taskId,
                    walkModel.getTotalCount(), walkModel.getTotalSize());
            // 三.扫描完毕后，分发任务
            this.dispatch();
        } catch (Exception e) {
            log.error("task [{}] scan download files error", taskId, e);
            // The exception message is passed as the failure reason and may be null for exceptions
            // created without one.
            iNetDiskManager.scanFailure(taskId, e.getMessage());
        }
    }

    /**
     * 分发下载任务
     */
    public void dispatch() {
        // Reads stored entries 1000 at a time, using the last ID of each page as the cursor for
        // the next call. For example, with 2500 entries the pages hold 1000, 1000 and 500, and the
        // loop ends when a call returns an empty page or the flag is cleared.
        String taskId = taskBean.getId();
        Long minID = null;
        while (!isInterrupt()) {
            List<DownloadFileBean> list = iDownloadFileService.listForDownload(taskId, minID, 1000);
            if (CollectionUtils.isEmpty(list)) {
                log.warn("task [{}] dispatcher error, Download list is empty", taskId);
                break;
            }
            int size = list.size();
            log.info("task [{}] dispatcher, Download list size {}", taskId, size);
            for (DownloadFileBean downloadFileBean : list) {
                NetDiskProcessorHolder.download(downloadFileBean, taskBean);
            }
            minID = list.get(size - 1).getId();
        }
    }

    // 遍历查询目录下所有文件
    void scanResourceFiles(DownloadFileWalkModel walkModel) {
        // The task ID is set on the walk model before any entries are added, because scanSuccess
        // later receives the same model.
        walkModel.setTaskId(taskBean.getId());
        // A file type of 1 means the remote ID names a single file and gives one entry; any other
        // value treats it as a directory to walk.
        if (Objects.equals(1, taskBean.getFileType())) { // 下载文件
            DownloadFileBean downloadFileBean = walkResourceFile(taskBean.getRemoteId());
            walkModel.add(downloadFileBean);
        } else { // 下载目录
            // The root directory gets an empty relative path, so the files directly under it are
            // named relative to the task root.
            walkModel.addDir(taskBean.getRemoteId(), "");
            LinkedList<Dir> dirList = walkModel.getDirList();
            Dir dir;
            // Each walk may add subdirectories through addDir, and this loop keeps taking
            // directories from the same list until none are left.
            while ((dir = dirList.pollFirst()) != null) {
                this.walkResourceFiles(walkModel, dir);
                // 如果中间遇到中断，退出
                if (isInterrupt()) {
                    return;
                }
                if (!walkModel.isFillFull()) {
                    continue;
                }
                // Entries are saved only once the model reports full, and then the model is reset;
                // run saves whatever remains after the loop.
                iDownloadFileService.batchSave(walkModel.getList());
                walkModel.reset();
            }
        }
    }


    // 遍历查询目录下所有文件
    void scanResultFiles(DownloadFileWalkModel walkModel) {
        walkModel.setTaskId(taskBean.getId());
        if (Objects.equals(1, taskBean.getFileType())) { // 下载文件
            DownloadFileBean downloadFileBean = walkResultFile(taskBean.getRemoteId());
            walkModel.add(downloadFileBean);
        } else { // 下载目录
            // Result directories are queued with an empty path because each result file carries
            // its own path from the remote listing.
            walkModel.addDir(taskBean.getRemoteId(), "");
            LinkedList<Dir> dirList = walkModel.getDirList();
            Dir dir;
            while ((dir = dirList.pollFirst()) != null) {
                walkResultFiles(walkModel, dir);
                if (isInterrupt()) {
                    return;
                }
                if (!walkModel.isFillFull()) {
                    continue;
                }
                iDownloadFileService.batchSave(walkModel.getList());
                walkModel.reset();
            }
        }
    }

    DownloadFileBean walkResultFile(Long ID) {
        // The endpoint and token are looked up for the task's farm on each call, in the same way
        // as the other walk methods.
        TransporterSelector.TransporterInfo transporterInfo = iNetDiskManager.transporterInfo(taskBean.getFarmId());
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();
        ResultFileAttributeRequest request = new ResultFileAttributeRequest();
        request.setId(ID);
        request.setType("1");
        ResultFileAttributeBean fileAttribute = transporterApi.resultFileDetail(endpoint, jwtToken, request);
        DownloadFileBean downloadFileBean = new DownloadFileBean();
        downloadFileBean.setTaskId(taskBean.getId());
        downloadFileBean.setRemoteId(ID);
        downloadFileBean.setPath(fileAttribute.getPath());
        downloadFileBean.setName(fileAttribute.getName());
        downloadFileBean.setSize(fileAttribute.getSize());
        downloadFileBean.setType(fileAttribute.getResultType());
        // Every new entry starts in the QUEUE state, so dispatch can pick it up after the scan
        // completes.
        downloadFileBean.setState(DownloadFileState.QUEUE);
        downloadFileBean.setStorage(fileAttribute.getStorage());
        downloadFileBean.setDownloaded(fileAttribute.getIsDownload());
        downloadFileBean.setUrl(fileAttribute.getPreSignedUrl());//地址
        downloadFileBean.setJobGroupId(fileAttribute.getGroupId());
        downloadFileBean.setJobId(fileAttribute.getJobId());
        return downloadFileBean;
    }

    void walkResultFiles(DownloadFileWalkModel walkModel, Dir dir) {
        TransporterSelector.TransporterInfo transporterInfo = iNetDiskManager.transporterInfo(taskBean.getFarmId());
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();

        ListResultFilesRequest request = new ListResultFilesRequest();
        request.setId(dir.getId());
        // Asks for up to 100000 children of the directory in a single request, with pre-signed
        // URLs included, so each file entry gets its download URL directly.
        request.setCount(100000);
        request.setPreSignedUrl(1);
        request.setType(1);
        List<ResultFileModelBean> resultFileModelBeans = transporterApi.subResultFiles(endpoint, jwtToken, request);
        for (ResultFileModelBean resultFileModelBean : resultFileModelBeans) {
            // A child whose type is "1" is queued as a directory and walked later; every other
            // child becomes a file entry.
            if ("1".equals(resultFileModelBean.getType())) {// 目录
                walkModel.addDir(resultFileModelBean.getId(), "");
            } else {// 文件，下载任务创建
                DownloadFileBean downloadFileBean = new DownloadFileBean();
                downloadFileBean.setTaskId(taskBean.getId());
                downloadFileBean.setRemoteId(resultFileModelBean.getId());//文件id
                downloadFileBean.setPath(resultFileModelBean.getPath());//地址
                downloadFileBean.setName(resultFileModelBean.getName());//名称
                downloadFileBean.setSize(resultFileModelBean.getSize());
                downloadFileBean.setType(resultFileModelBean.getResultType());
                downloadFileBean.setState(DownloadFileState.QUEUE);
                downloadFileBean.setStorage(resultFileModelBean.getStorage());

                // A missing download flag is set to 0 before it is copied, so the stored entry
                // never holds null there.
                if (resultFileModelBean.getIsDownload() == null) {
                    resultFileModelBean.setIsDownload(0);
                }
                downloadFileBean.setDownloaded(resultFileModelBean.getIsDownload());//是否下载过
                downloadFileBean.setUrl(resultFileModelBean.getPreSignedUrl());//地址
                downloadFileBean.setJobGroupId(resultFileModelBean.getGroupId());
                downloadFileBean.setJobId(resultFileModelBean.getJobId());
                walkModel.add(downloadFileBean);
            }
        }
    }

    DownloadFileBean walkResourceFile(Long ID) {
        TransporterSelector.TransporterInfo transporterInfo = iNetDiskManager.transporterInfo(taskBean.getFarmId());
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();

        StatResourceFileRequest request = new StatResourceFileRequest();
        request.setId(ID);
        request.setType("1");
        StatResourceFileResponse fileStat = transporterApi.stat(endpoint, jwtToken, request);
        DownloadFileBean downloadFileBean = new DownloadFileBean();
        downloadFileBean.setTaskId(taskBean.getId());
        downloadFileBean.setRemoteId(ID);
        // For a single resource file, the entry path is the task's local path as given, not a path
        // built from the file name.
        downloadFileBean.setPath(Paths.get(taskBean.getLocalPath()).toString());
        downloadFileBean.setName(fileStat.getName());//名称
        downloadFileBean.setSize(fileStat.getSize());
        downloadFileBean.setType(4);
        downloadFileBean.setState(DownloadFileState.QUEUE);
        downloadFileBean.setStorage(2);
        downloadFileBean.setDownloaded(1);

        //地址
        String key = fileStat.getKey();
        downloadFileBean.setUrl(key);
        return downloadFileBean;
    }

    void walkResourceFiles(DownloadFileWalkModel walkModel, Dir dir) {
        TransporterSelector.TransporterInfo transporterInfo = iNetDiskManager.transporterInfo(taskBean.getFarmId());
        String jwtToken = transporterInfo.getJWTToken();
        String endpoint = transporterInfo.getEndpoint();
        SubFilesRequest request = new SubFilesRequest();
        request.setId(dir.getId().intValue());
        List<FileMode> files = transporterApi.subFiles(endpoint, jwtToken, request);
        for (FileMode fileMode : files) {
            // The relative path combines the parent directory's path with the child's name, so
            // nested directories keep their full relative path when queued.
            String relativePath = Paths.get(dir.getPath(), fileMode.getName()).toString();
            if ("1".equals(fileMode.getType())) {// 目录
                walkModel.addDir(fileMode.getId(), relativePath);
            } else {// 文件，下载任务创建

                // Worked example: with local path /data, remote path proj, directory path a and
                // file b.txt, the entry path is /data/a/b.txt and the key is proj/a/b.txt.
                // Backslashes are replaced so that the key uses forward slashes even where the
                // platform separator is a backslash.
                String path = Paths.get(taskBean.getLocalPath(), relativePath).toString();
                String key = Paths.get(taskBean.getRemotePath(), relativePath).toString().replace("\\", "/");

                DownloadFileBean downloadFileBean = new DownloadFileBean();
                downloadFileBean.setTaskId(taskBean.getId());
                downloadFileBean.setRemoteId(fileMode.getId());//文件id
                downloadFileBean.setPath(path);//地址
                downloadFileBean.setName(fileMode.getName());//名称
                downloadFileBean.setSize(fileMode.getSize());
                downloadFileBean.setType(4);
                downloadFileBean.setState(DownloadFileState.QUEUE);
                downloadFileBean.setStorage(2);
                downloadFileBean.setDownloaded(1);
                downloadFileBean.setUrl(key);
                walkModel.add(downloadFileBean);
            }
        }
    }

}
