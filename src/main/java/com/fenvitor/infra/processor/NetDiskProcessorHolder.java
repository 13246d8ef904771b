/*
 * Holds the thread pools and per-task stop flags for net-disk tasks. scan puts a
 * NetDiskScanDownloadProcessor on a two-thread scan pool, and download puts each file's
 * NetDiskDownloadProcessor on the download pool. Both processors receive the same AtomicBoolean
 * for the task id. The upload and download pools start at one thread and are resized through
 * ProcessorHolder.resize, while uploadEngine switches between HTTP and Aspera according to
 * GlobalConfig.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.web.manager.INetDiskManager;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;
import com.fenvitor.web.service.IDownloadFileService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 网盘模式的扫描、上传、下载线程池和任务运行标记
 */
public class NetDiskProcessorHolder {

    /**
     * This map is separate from ProcessorHolder's flag map, so ProcessorHolder.stop(id) flips a
     * different AtomicBoolean and does not reach the processors created here.
     */
    private static final Map<String, AtomicBoolean> RUNNABLE_FLAGS = new ConcurrentHashMap<>();

    private static final ExecutorService SCAN_POOL = Executors.newFixedThreadPool(2, ProcessorHolder.factory("netdisk-scan-%d"));

    static final ThreadPoolExecutor UPLOAD_POOL = ProcessorHolder.pool("netdisk-upload-%d");

    static final ThreadPoolExecutor DOWNLOAD_POOL = ProcessorHolder.pool("netdisk-download-%d");

    /**
     * Volatile so that a value set by changeUploadEngine is seen by pool threads reading it
     * without a lock.
     */
    static volatile TransmitEngine uploadEngine = TransmitEngine.HTTP;

    private NetDiskProcessorHolder() {
    }

    /**
     * 扫描远端文件，扫描完成后由扫描处理器逐个调用 download 分发
     */
    public static void scan(NetDiskTaskBean taskBean, INetDiskManager iNetDiskManager, IDownloadFileService iDownloadFileService) {
        SCAN_POOL.execute(new NetDiskScanDownloadProcessor(iNetDiskManager, taskBean, iDownloadFileService,
                runnableFlag(taskBean.getId()), StaticObjects.transporterApi));
    }

    public static void download(DownloadFileBean downloadFileBean, NetDiskTaskBean taskBean) {
        DOWNLOAD_POOL.execute(new NetDiskDownloadProcessor(downloadFileBean, taskBean, runnableFlag(taskBean.getId())));
    }

    static AtomicBoolean runnableFlag(String id) {
        // computeIfAbsent creates the flag once per id, set to true, and then returns that same
        // instance to scan and download alike, so clearing it stops every processor of the task;
        // entries are never removed here.
        return RUNNABLE_FLAGS.computeIfAbsent(id, k -> new AtomicBoolean(true));
    }

    public static void resetUploadThreadPoolSize(int size) {
        ProcessorHolder.resize(UPLOAD_POOL, size);
    }

    public static void changeUploadEngine() {
        uploadEngine = GlobalConfig.asperaEnabled.get() ? TransmitEngine.ASPERA : TransmitEngine.HTTP;
    }

    public static void resetDownloadThreadPoolSize(int size) {
        ProcessorHolder.resize(DOWNLOAD_POOL, size);
    }
}
