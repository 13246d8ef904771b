/*
 * Owns the executors for upload scanning, download scanning, download workers and small/big file
 * uploads, plus one shared stop flag per task id. Upload scans are de-duplicated per task through
 * UPLOAD_SCANNING. Failed upload-stage tasks are requeued by a conditional database update
 * followed by AutoDispatchProcessor.trigger. Download concurrency is not a pool limit: it is a
 * count of ActiveDownloadProcessor loops, raised by starting loops or taking back quit signals and
 * lowered by queuing quit signals. Upload pools are fixed-size executors resized in place.
 */
package com.fenvitor.infra.processor;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 上传、下载处理器的线程池和任务运行标记；每个任务一个 AtomicBoolean，置 false 即让该任务的处理器停下
 */
public class ProcessorHolder {

    /**
     * Flags are created true on first lookup and shared by every processor of the task; stop and
     * resume only flip them and never remove entries.
     */
    private static final Map<String, AtomicBoolean> RUNNABLE_FLAGS = new ConcurrentHashMap<>();

    // 扫描已排队或在跑的上传任务
    private static final Set<String> UPLOAD_SCANNING = ConcurrentHashMap.newKeySet();

    private static final ExecutorService UPLOAD_SCAN_POOL = Executors.newFixedThreadPool(2, factory("upload-scan-%d"));

    private static final ExecutorService DOWNLOAD_SCAN_POOL = Executors.newFixedThreadPool(2, factory("download-scan-%d"));

    // 每个线程跑一个 ActiveDownloadProcessor 循环
    private static final ExecutorService DOWNLOAD_POOL = Executors.newCachedThreadPool(factory("download-%d"));

    static final ThreadPoolExecutor SMALL_FILE_POOL = pool("upload-small-%d");

    static final ThreadPoolExecutor BIG_FILE_POOL = pool("upload-big-%d");

    /**
     * Volatile so that the value written by changeUploadEngine is seen by worker threads without
     * locking.
     */
    static volatile TransmitEngine uploadEngine = TransmitEngine.HTTP;

    // 应在运行的 ActiveDownloadProcessor 数量（已发出退出信号的不计）
    private static int downloadWorkers = 0;

    private ProcessorHolder() {
    }

    /**
     * 同一任务同时只排一个扫描
     */
    public static void scan(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        String id = uploadTaskBean.getId();
        // Set.add returns false when the id is already present, so a second call while a scan is
        // queued or running is dropped, not queued behind it.
        if (!UPLOAD_SCANNING.add(id)) {
            return;
        }
        ScanUploadProcessor processor = new ScanUploadProcessor(uploadTaskBean, iUploadTaskService, iUploadFileService);
        processor.setRunnable(runnableFlag(id));
        UPLOAD_SCAN_POOL.execute(() -> {
            try {
                processor.run();
            } finally {
                // Removal sits in finally so that an exception from run does not leave the id
                // stuck and refuse every later scan of the task.
                UPLOAD_SCANNING.remove(id);
            }
        });
    }

    static boolean scanning(String id) {
        return UPLOAD_SCANNING.contains(id);
    }

    /**
     * 上传阶段失败的任务重新排队（文件重试、重启恢复），然后唤醒分发线程
     */
    public static void dispatch(UploadTaskBean uploadTaskBean, IUploadTaskService iUploadTaskService, IUploadFileService iUploadFileService) {
        UploadTaskBean queue = new UploadTaskBean();
        queue.setState(Constants.UploadTaskState.QUEUE);
        // The update matches only a row with this id in stage UPLOAD and state FAILURE, so a task
        // in any other state is left untouched; the dispatcher is woken in every case.
        iUploadTaskService.update(queue, Wrappers.<UploadTaskBean>lambdaUpdate()
                .eq(UploadTaskBean::getId, uploadTaskBean.getId())
                .eq(UploadTaskBean::getStage, Constants.UploadTaskStage.UPLOAD)
                .eq(UploadTaskBean::getState, Constants.UploadTaskState.FAILURE));
        AutoDispatchProcessor.trigger();
    }

    public static void scan(DownloadTaskBean taskBean, IDownloadManager iDownloadManager) {
        DOWNLOAD_SCAN_POOL.execute(new ScanDownloadProcessor(taskBean, iDownloadManager, runnableFlag(taskBean.getId())));
    }

    public static AtomicBoolean runnableFlag(String id) {
        return RUNNABLE_FLAGS.computeIfAbsent(id, k -> new AtomicBoolean(true));
    }

    public static void stop(String id) {
        // runnableFlag creates the flag if absent, so stopping an id before its processors start
        // still makes them read false.
        runnableFlag(id).set(false);
    }

    public static void resume(String id) {
        runnableFlag(id).set(true);
    }

    /**
     * 小文件池为 size；大文件每个再按 parallelPerFile 分片并发，所以大文件池取 size / parallelPerFile
     */
    public static void resetUploadThreadPoolSize(int size) {
        resize(SMALL_FILE_POOL, size);
        // For example, size 10 with parallelPerFile 4 gives 10 / 4 = 2 big-file threads; size 3
        // gives 0, which Math.max raises to 1.
        resize(BIG_FILE_POOL, Math.max(1, size / GlobalConfig.parallelPerFile));
    }

    public static void changeUploadEngine() {
        uploadEngine = GlobalConfig.asperaEnabled.get() ? TransmitEngine.ASPERA : TransmitEngine.HTTP;
    }

    /**
     * 保持 size 个下载线程：多了就发退出信号，少了先撤回未消费的信号再补线程
     */
    public static synchronized void resetDownloadThreadPoolSize(int size) {
        // Example: with 5 workers, resizing to 2 queues 3 quit signals and sets the count to 2.
        // Resizing to 4 before any signal is taken then polls 2 signals back, reaching 4 without
        // starting a thread.
        while (downloadWorkers < size && ActiveDownloadProcessor.QUIT_SIGNAL_QUEUE.poll() != null) {
            downloadWorkers++;
        }
        while (downloadWorkers < size) {
            DOWNLOAD_POOL.execute(new ActiveDownloadProcessor());
            downloadWorkers++;
        }
        while (downloadWorkers > size) {
            // Each queued object is one request for one worker to exit; the count drops
            // immediately, whenever the signal is actually taken.
            ActiveDownloadProcessor.QUIT_SIGNAL_QUEUE.offer(new Object());
            downloadWorkers--;
        }
        // 等待中的线程醒来才会看到退出信号
        ActiveDownloadProcessor.triggerAll();
    }

    static boolean uploadBusy() {
        // Upload counts as busy while any of the small-file, big-file or Aspera pools has an
        // active thread or a queued task.
        return busy(SMALL_FILE_POOL) || busy(BIG_FILE_POOL) || busy(AsperaUploadProcessor.POOL);
    }

    static boolean busy(ThreadPoolExecutor pool) {
        // getActiveCount is only an estimate, and a submitted task may still be waiting in the
        // queue, so both checks are needed.
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    static ThreadPoolExecutor pool(String nameFormat) {
        // Core and max are both 1 and the LinkedBlockingQueue is unbounded, so the pool never adds
        // threads on its own. Its size changes only through resize.
        return new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), factory(nameFormat));
    }

    static void resize(ThreadPoolExecutor pool, int size) {
        // core 不能大于 max，变大先调 max，变小先调 core
        if (size > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(size);
            pool.setCorePoolSize(size);
        } else {
            pool.setCorePoolSize(size);
            pool.setMaximumPoolSize(size);
        }
    }

    static ThreadFactory factory(String nameFormat) {
        // Daemon threads keep these pools from holding the JVM open at shutdown.
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(true).build();
    }
}
