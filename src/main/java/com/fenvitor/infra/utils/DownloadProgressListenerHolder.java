/*
 * Tracks live download listeners in a process-wide concurrent map, so status queries can report
 * one file's progress and sum speeds, either overall or for one task. Each file registers its own
 * listener, and all of a task's listeners are removed together by task id.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载文件的进度监听，键为文件ID；任务结束时按任务移除
 */
public class DownloadProgressListenerHolder {

    private static final Map<Long, DefaultProgressListener> LISTENERS = new ConcurrentHashMap<>();

    private DownloadProgressListenerHolder() {
    }

    public static void add(DownloadFileBean downloadFileBean, DefaultProgressListener listener) {
        // The key is the file id alone, so registering the same file again replaces the older
        // listener.
        LISTENERS.put(downloadFileBean.getId(), listener);
    }

    public static void remove(String taskId) {
        // Scans every listener and drops those whose task id matches. taskId must not be null,
        // because equals is called on it.
        LISTENERS.values().removeIf(listener -> taskId.equals(listener.getTaskId()));
    }

    /**
     * 文件进度；没有监听时为 0
     */
    public static ProgressModel progress(Long id) {
        DefaultProgressListener listener = LISTENERS.get(id);
        if (listener != null) {
            return listener.progress();
        }
        // With no listener registered, a fresh model is returned with the placeholder text "-/-".
        ProgressModel model = new ProgressModel();
        model.setText("-/-");
        return model;
    }

    /**
     * 全部下载的速度，字节/秒
     */
    public static long totalSpeed() {
        return LISTENERS.values().stream().mapToLong(DefaultProgressListener::getSpeed).sum();
    }

    /**
     * 一个任务的下载速度文本
     */
    public static String totalSpeed(String taskId) {
        long speed = LISTENERS.values().stream().filter(listener -> taskId.equals(listener.getTaskId()))
                .mapToLong(DefaultProgressListener::getSpeed).sum();
        // Reuses the upload formatter, so 2048 bytes/s becomes "2.00KB/s". Unlike the upload
        // holder, this does not prune finished listeners.
        return UploadProgressListenerHolder.formatSpeed(speed);
    }
}
