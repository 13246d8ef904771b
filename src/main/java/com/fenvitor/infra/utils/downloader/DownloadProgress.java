/*
 * Accumulates the bytes finished by parallel part downloads and logs the running percentage after
 * each add.
 */
package com.fenvitor.infra.utils.downloader;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分片下载的累计进度
 */
public class DownloadProgress {

    private static final Logger log = LoggerFactory.getLogger(DownloadProgress.class);

    private final long totalSize;

    private final AtomicLong downloaded = new AtomicLong();

    public DownloadProgress(long totalSize) {
        this.totalSize = totalSize;
    }

    public void add(long size) {
        long current = downloaded.addAndGet(size);
        // The percentage uses integer division, so 250 of 1000 logs 25; a zero total logs 100,
        // which avoids dividing by zero. AtomicLong keeps concurrent adds from losing updates.
        log.info("download progress {}/{} ({}%)", current, totalSize, totalSize == 0 ? 100 : current * 100 / totalSize);
    }
}
