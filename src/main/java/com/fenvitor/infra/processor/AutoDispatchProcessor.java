/*
 * Background dispatcher for upload tasks, run on its own daemon thread from bean creation. Each
 * pass it loads the current user's unfinished tasks, restarts scans that were resumed, picks one
 * task and holds it in dispatch. It feeds waiting files to the upload pools, reports progress
 * every 3 seconds, and finishes once no file is pending. State changes go through conditional
 * updates on the current state, so a pause or cancel made elsewhere wins over the dispatcher. A
 * static monitor lets trigger() cut any wait short.
 */
package com.fenvitor.infra.processor;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fenvitor.infra.api.hippo.HippoApi;
import com.fenvitor.infra.api.hippo.supports.SyncUploadProgressRequest;
import com.fenvitor.infra.api.xneo.XneoApi;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.model.TransmitEngine;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IUploadFileService;
import com.fenvitor.web.service.IUploadTaskService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 上传分发：一次只分发一个任务（上传阶段、排队或运行中，优先级高的先、创建早的先），
 * 把等待上传的文件交给上传线程池，直到没有待传文件后结束任务
 */
@Component
public class AutoDispatchProcessor implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(AutoDispatchProcessor.class);

    /**
     * One shared monitor: trigger notifies it, and both the idle loop and the dispatch loop wait
     * on it.
     */
    private static final Object lock = new Object();

    /**
     * Used both as the idle wait between passes and as the minimum gap between progress reports.
     */
    private static final long REPORT_INTERVAL = 3000L;

    @Resource
    private IUploadTaskService iUploadTaskService;
    @Resource
    private IUploadFileService iUploadFileService;
    @Resource
    @Lazy
    private IUploadManager iUploadManager;
    @Resource
    private XneoApi xneoApi;
    @Resource
    private HippoApi hippoApi;

    /**
     * Holds the id of the task in dispatch and is null at all other times; volatile so other
     * threads see changes at once.
     */
    private volatile String currentTaskId;

    @PostConstruct
    void start() {
        // Started at bean creation, before Application.start assigns the user id, so early passes
        // compare task owners against null.
        Thread thread = new Thread(this, "upload-dispatch");
        thread.setDaemon(true);
        thread.start();
    }

    public String getCurrentTaskId() {
        return currentTaskId;
    }

    public static void trigger() {
        synchronized (lock) {
            // Wakes every thread in waitMoment so newly queued work or a state change is noticed
            // before the timeout.
            lock.notifyAll();
        }
    }

    static void waitMoment(long timeout) {
        synchronized (lock) {
            try {
                // Returns on timeout, on notify, or spuriously, so callers recheck their state
                // after each wait.
                lock.wait(timeout);
            } catch (InterruptedException e) {
                // An interrupt is logged and swallowed, and the method returns early.
                log.error("AutoDispatchProcessor waitMoment error", e);
            }
        }
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Tasks are reloaded every pass, so state changes made elsewhere are seen at the
                // next pass.
                List<UploadTaskBean> tasks = currentUserTasks();
                rescan(tasks);
                UploadTaskBean task = next(tasks);
                if (task != null) {
                    dispatch(task);
                    // After a dispatch ends the loop goes straight to the next pass without
                    // waiting, so the next queued task starts at once.
                    continue;
                }
            } catch (Exception e) {
                log.error("upload dispatch error", e);
            }
            // Reached when no task qualified or a pass threw; the loop then waits up to 3 seconds
            // or until triggered.
            waitMoment(REPORT_INTERVAL);
        }
    }

    List<UploadTaskBean> currentUserTasks() {
        // Unfinished tasks whose owner equals the current user id; the returned list cannot be
        // modified.
        return iUploadTaskService.notTerminated().stream()
                .filter(task -> Objects.equals(task.getUser(), GlobalConfig.currentUserId))
                .toList();
    }

    UploadTaskBean next(List<UploadTaskBean> tasks) {
        // Among upload-stage tasks that are queued or running, the highest priority wins, then the
        // earliest creation time. For example, priorities 5, 1 and null pick 5 first, and a null
        // priority sorts after every set one.
        return tasks.stream()
                .filter(task -> Objects.equals(task.getStage(), Constants.UploadTaskStage.UPLOAD))
                .filter(task -> task.isQueue() || task.isRunning())
                .min(Comparator.comparing(UploadTaskBean::getPriority, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(UploadTaskBean::getCreateTime))
                .orElse(null);
    }

    /**
     * 扫描阶段暂停或失败后继续的任务（UploadManagerImpl.resume 只改回排队）：没有扫描在排队或运行时重新扫描
     */
    void rescan(List<UploadTaskBean> tasks) {
        // A scan-stage task that is queued but has no scan in progress gets a new scan.
        for (UploadTaskBean task : tasks) {
            if (Objects.equals(task.getStage(), Constants.UploadTaskStage.SCAN)
                    && task.isQueue() && !ProcessorHolder.scanning(task.getId())) {
                ProcessorHolder.resume(task.getId());
                ProcessorHolder.scan(task, iUploadTaskService, iUploadFileService);
            }
        }
    }

    void dispatch(UploadTaskBean task) {
        String taskId = task.getId();
        // Only non-null fields of this bean are written, so the update changes just the state.
        UploadTaskBean running = new UploadTaskBean();
        running.setState(Constants.UploadTaskState.RUNNING);
        // Acts as a compare-and-set: if a pause or cancel has moved the task out of QUEUE and
        // RUNNING since it was listed, no row matches and dispatch is skipped.
        if (!iUploadTaskService.update(running, stateIn(taskId, Constants.UploadTaskState.QUEUE, Constants.UploadTaskState.RUNNING))) {
            return;
        }
        log.info("task [{}] start dispatch upload files", taskId);
        currentTaskId = taskId;
        // 暂停后恢复的任务标记仍为 false，选中时重新置为运行
        AtomicBoolean runnable = ProcessorHolder.runnableFlag(taskId);
        runnable.set(true);
        try {
            // Starting at 0 makes the first pass compute and report progress at once.
            long reportTime = 0;
            while (runnable.get()) {
                // fed is false when no pool had room or no file was waiting; either way progress
                // is checked to see whether the task is done.
                boolean fed = feed(task);
                long now = System.currentTimeMillis();
                // Progress is read when nothing was fed, or when 3 seconds have passed since the
                // last report. A busy task that keeps feeding is still checked every 3 seconds.
                if (!fed || now - reportTime >= REPORT_INTERVAL) {
                    Progress progress = Progress.of(iUploadFileService, taskId);
                    // Zero pending means every file has reached a final state or was paused on its
                    // own.
                    if (progress.pending == 0) {
                        finish(task, progress);
                        return;
                    }
                    if (now - reportTime >= REPORT_INTERVAL) {
                        UploadTaskBean update = progress.toBean();
                        update.setId(taskId);
                        // Saves the counts so the stored task shows current progress between
                        // reports.
                        iUploadTaskService.updateById(update);
                        report(task, Constants.UploadTaskState.RUNNING, progress);
                        reportTime = now;
                        // Scans are restarted here too, because the outer loop does not run while
                        // this task is in dispatch.
                        rescan(currentUserTasks());
                    }
                }
                // Waits up to 1 second between feeds; trigger wakes it early.
                waitMoment(1000L);
            }
            // 暂停/取消：等已交出的文件停下，免得恢复后同一文件被再次分发
            while (ProcessorHolder.uploadBusy()) {
                waitMoment(1000L);
            }
            log.info("task [{}] dispatch interrupted", taskId);
        } catch (Exception e) {
            log.error("task [{}] dispatch upload files error", taskId, e);
            // A failure is recorded only while the flag is still true, so an exception raised
            // during pause or cancel does not mark the task failed.
            if (runnable.get()) {
                iUploadTaskService.createFailure(taskId, e.getMessage());
            }
        } finally {
            // Cleared on every exit, including the return after finish.
            currentTaskId = null;
        }
    }

    /**
     * 按线程池空位取等待上传的文件交出去；大文件池按大小倒序取，小文件池只取不超过一个分片的文件
     */
    boolean feed(UploadTaskBean task) {
        if (ProcessorHolder.uploadEngine == TransmitEngine.ASPERA) {
            // With Aspera there is a single pool and no size limit.
            return feed(task, AsperaUploadProcessor.POOL, null);
        }
        // Both pools are fed every pass; the results are combined only afterwards, so the small
        // pool is fed even when the big one took files.
        boolean big = feed(task, ProcessorHolder.BIG_FILE_POOL, null);
        boolean small = feed(task, ProcessorHolder.SMALL_FILE_POOL, UploadFileUtils.DEFAULT_PART_SIZE);
        return big || small;
    }

    boolean feed(UploadTaskBean task, ThreadPoolExecutor pool, Long sizeLimit) {
        // 队列里最多再压一池的文件
        int free = pool.getMaximumPoolSize() - pool.getQueue().size();
        if (free <= 0) {
            return false;
        }
        List<UploadFileBean> files = iUploadFileService.listForUpload(task.getId(), sizeLimit, free);
        if (files.isEmpty()) {
            return false;
        }
        // Files are marked queued before they are handed out, so the next listForUpload call,
        // which takes waiting files, does not return them again.
        iUploadFileService.batchUpdateState(task.getId(), files.stream().map(UploadFileBean::getId).toList(),
                Constants.UploadFileState.JOIN_QUEUE);
        for (UploadFileBean file : files) {
            UploadFileProcessor processor = pool == AsperaUploadProcessor.POOL
                    ? new AsperaUploadProcessor(task, iUploadTaskService, iUploadFileService, file)
                    : new UploadFileProcessor(task, iUploadTaskService, iUploadFileService, file);
            // Every processor of the task shares the same AtomicBoolean that dispatch loops on, so
            // clearing it reaches all of them.
            processor.setRunnable(ProcessorHolder.runnableFlag(task.getId()));
            pool.execute(processor);
        }
        return true;
    }

    /**
     * 全部文件成功(含秒传)为成功，否则失败；成功的任务归档
     */
    void finish(UploadTaskBean task, Progress progress) {
        String taskId = task.getId();
        // For example, 10 files with 9 succeeded and 1 paused leaves 0 pending, so the task ends
        // as FAILURE.
        int state = progress.count == progress.totalCount ? Constants.UploadTaskState.SUCCESS : Constants.UploadTaskState.FAILURE;
        UploadTaskBean end = progress.toBean();
        end.setState(state);
        end.setUploadEndTime(System.currentTimeMillis());
        // The task moves to its end state only from RUNNING; if a cancel moved it first, nothing
        // is reported or archived.
        if (!iUploadTaskService.update(end, stateIn(taskId, Constants.UploadTaskState.RUNNING))) {
            return;
        }
        log.info("task [{}] upload finished, state {}, count {}/{}", taskId, state, progress.count, progress.totalCount);
        report(task, state, progress);
        if (state == Constants.UploadTaskState.SUCCESS) {
            // The task is re-read so archive gets the end state and counts just saved.
            iUploadManager.archive(iUploadTaskService.getById(taskId));
        }
    }

    /**
     * 进度推给桌面端（状态码 300 + 任务状态，与取消时的 304 一致）；任务ID是作业组ID（数字）时也同步给 hippo
     */
    void report(UploadTaskBean task, int state, Progress progress) {
        // 同一时间只分发一个任务，总上传速度即该任务的速度
        xneoApi.updateProgress(task.getUser(), task.getId(), 300 + state, progress.count, progress.totalCount,
                UploadProgressListenerHolder.totalSpeed(), progress.size);
        // Only ids made of digits, such as "12345", are also sent to hippo; an id such as "abc-1"
        // is skipped.
        if (StringUtils.isNumeric(task.getId())) {
            SyncUploadProgressRequest request = new SyncUploadProgressRequest();
            request.setId(Long.valueOf(task.getId()));
            request.setCompleteNumber(progress.count);
            request.setTotalNumber(progress.totalCount);
            hippoApi.syncUploadProgress(request);
        }
    }

    static LambdaUpdateWrapper<UploadTaskBean> stateIn(String taskId, Integer... states) {
        // Builds WHERE id = taskId AND state IN (states). The cast passes the states as separate
        // values rather than as one array element.
        return Wrappers.<UploadTaskBean>lambdaUpdate().eq(UploadTaskBean::getId, taskId).in(UploadTaskBean::getState, (Object[]) states);
    }

    /**
     * 按文件状态统计：200/201 为完成，1xx（单个暂停的 104 除外）为待处理
     */
    static final class Progress {
        /**
         * Totals over every file state, including failures and single pauses.
         */
        int totalCount;
        long totalSize;
        /**
         * Count and size of files that succeeded or were instantly transferred.
         */
        int count;
        long size;
        /**
         * Files still waiting or in progress; the dispatcher finishes the task when this reaches
         * 0.
         */
        int pending;

        static Progress of(IUploadFileService iUploadFileService, String taskId) {
            Progress progress = new Progress();
            // Each row is one state with its file count and summed size.
            for (FileStateClassify classify : iUploadFileService.listForStateClassify(taskId)) {
                int state = classify.getState();
                int count = classify.getTotalCount();
                long size = classify.getTotalSize();
                progress.totalCount += count;
                progress.totalSize += size;
                if (state == Constants.UploadFileState.SUCCESS || state == Constants.UploadFileState.SUCCESS_INSTANT) {
                    progress.count += count;
                    progress.size += size;
                } else if (state < Constants.UploadFileState.SUCCESS && state != Constants.UploadFileState.PAUSED) {
                    progress.pending += count;
                }
            }
            return progress;
        }

        UploadTaskBean toBean() {
            // Only the four totals are set; id and state stay null, so updates using this bean
            // leave those columns alone unless the caller sets them.
            UploadTaskBean bean = new UploadTaskBean();
            bean.setTotalCount(totalCount);
            bean.setTotalSize(totalSize);
            bean.setCount(count);
            bean.setSize(size);
            return bean;
        }
    }
}
