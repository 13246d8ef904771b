/*
 * Reports one part's outcome: result stays false, and message explains any failure.
 */
package com.fenvitor.infra.utils.downloader;

import lombok.Data;

/**
 * 分片下载结果
 */
@Data
public class DownloadPartResult {

    private int index;

    private boolean result;

    private String message;
}
