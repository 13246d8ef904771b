// Stand-in for the maker's transport SDK: progress, speed and pause flag of one file transfer.
package com.fenvitor.transport.event;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

public class DefaultProgressListener {

    // 全局上传/下载限速，单位 字节/秒，setRate 即时生效
    public static final RateLimiter REQUEST_RATE_LIMITER = RateLimiter.create(100 * 1024 * 1024);

    public static final RateLimiter RESPONSE_RATE_LIMITER = RateLimiter.create(100 * 1024 * 1024);

    private final String taskId;

    // 置 true 后传输在下一块数据前停止，结果错误码为 paused
    private final AtomicBoolean paused = new AtomicBoolean(false);

    // 小文件的速度按整个传输的平均值计算，不按 1 秒窗口
    private boolean smallFile;

    private long totalBytes;

    private long transferredBytes;

    private long startTime;

    private long windowTime;

    private long windowBytes;

    private long lastTime;

    private long speed;

    public DefaultProgressListener(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public AtomicBoolean getPaused() {
        return paused;
    }

    public boolean isSmallFile() {
        return smallFile;
    }

    public void setSmallFile(boolean smallFile) {
        this.smallFile = smallFile;
    }

    /**
     * 开始（或续传）时调用，done 为已完成的字节数
     */
    public synchronized void start(long total, long done) {
        totalBytes = total;
        transferredBytes = done;
        startTime = windowTime = lastTime = System.currentTimeMillis();
        windowBytes = done;
        speed = 0;
    }

    public synchronized void transferred(long bytes) {
        transferredBytes += bytes;
        long now = System.currentTimeMillis();
        lastTime = now;
        if (smallFile) {
            speed = (transferredBytes - windowBytes) * 1000 / Math.max(1, now - startTime);
        } else if (now - windowTime >= 1000) {
            speed = (transferredBytes - windowBytes) * 1000 / (now - windowTime);
            windowTime = now;
            windowBytes = transferredBytes;
        }
    }

    public synchronized long getTransferredBytes() {
        return transferredBytes;
    }

    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    /**
     * 超过 3 秒没有数据时速度为 0
     */
    public synchronized long getSpeed() {
        return System.currentTimeMillis() - lastTime > 3000 ? 0 : speed;
    }

    public synchronized ProgressModel progress() {
        ProgressModel model = new ProgressModel();
        model.setProgress(totalBytes <= 0 ? 0 : (int) (transferredBytes * 100 / totalBytes));
        model.setSpeed(getSpeed());
        model.setText(FileUtils.byteCountToDisplaySize(transferredBytes) + "/" + FileUtils.byteCountToDisplaySize(totalBytes));
        return model;
    }
}
