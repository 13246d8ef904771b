/*
 * Holds live upload listeners in a process-wide concurrent map keyed by task and file, serving
 * per-file progress, running-state checks and summed speeds. Speed queries also prune finished
 * listeners. Once a file completes and its speed drops to zero, it stops counting as running, and
 * its progress falls back to the placeholder.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 上传文件的进度监听，键为 任务ID_文件ID；传完且已无速度的监听在统计速度时移除
 */
public class UploadProgressListenerHolder {

    private static final Map<String, DefaultProgressListener> LISTENERS = new ConcurrentHashMap<>();

    private UploadProgressListenerHolder() {
    }

    static String key(UploadFileBean uploadFileBean) {
        // Task "t1" and file 5 give "t1_5"; including the task id keeps equal file ids in
        // different tasks apart.
        return uploadFileBean.getTaskId() + "_" + uploadFileBean.getId();
    }

    public static void add(UploadFileBean uploadFileBean, DefaultProgressListener listener) {
        // Adding the same file again replaces its listener.
        LISTENERS.put(key(uploadFileBean), listener);
    }

    static boolean contains(UploadFileBean uploadFileBean) {
        return LISTENERS.containsKey(key(uploadFileBean));
    }

    /**
     * 文件进度；没有监听时为 0
     */
    public static ProgressModel progress(UploadFileBean uploadFileBean) {
        DefaultProgressListener listener = LISTENERS.get(key(uploadFileBean));
        if (listener != null) {
            return listener.progress();
        }
        ProgressModel model = new ProgressModel();
        model.setText("-/-");
        return model;
    }

    /**
     * 全部上传的速度，字节/秒
     */
    public static long totalSpeed() {
        return speed(null);
    }

    /**
     * 一个任务的上传速度文本
     */
    public static String totalSpeed(String taskId) {
        return formatSpeed(speed(taskId));
    }

    static long speed(String taskId) {
        long speed = 0;
        for (Map.Entry<String, DefaultProgressListener> entry : LISTENERS.entrySet()) {
            DefaultProgressListener listener = entry.getValue();
            long s = listener.getSpeed();
            // A listener is dropped only when it is idle, has a non-zero total and is fully
            // transferred, so a total of 0 is never pruned here. Pruning runs on every call,
            // including calls filtered to a different task.
            if (s == 0 && listener.getTotalBytes() > 0 && listener.getTransferredBytes() >= listener.getTotalBytes()) {
                // The two-argument remove leaves alone any listener registered under the same key
                // in the meantime.
                LISTENERS.remove(entry.getKey(), listener);
            } else if (taskId == null || taskId.equals(listener.getTaskId())) {
                speed += s;
            }
        }
        return speed;
    }

    /**
     * 速度文本，如 1.50MB/s
     */
    public static String formatSpeed(long speed) {
        // For example, 1572864 bytes/s becomes "1.50MB/s".
        return FileSizeUtils.byteCountToDisplaySize(speed) + "/s";
    }
}
