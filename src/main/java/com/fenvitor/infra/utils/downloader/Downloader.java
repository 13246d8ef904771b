/*
 * Downloads one fixed-size byte range of a remote file into its own target path and returns the
 * outcome tagged with its index. As a Callable it can run on an executor beside other parts. The
 * HTTP client and the DownloadProgress are shared, and only the response is closed here.
 */
package com.fenvitor.infra.utils.downloader;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载一个分片：Range 请求第 index 段（每段 rangeSize 字节）写入 target
 */
public class Downloader implements Callable<DownloadPartResult> {

    private static final Logger log = LoggerFactory.getLogger(Downloader.class);

    private final CloseableHttpClient httpClient;
    private final String url;
    private final int index;
    private final int rangeSize;
    private final Path target;
    private final DownloadProgress progress;
    private final long totalSize;

    public Downloader(CloseableHttpClient httpClient, String url, int index, int rangeSize, Path target,
                      DownloadProgress progress, long totalSize) {
        this.httpClient = httpClient;
        this.url = url;
        this.index = index;
        this.rangeSize = rangeSize;
        this.target = target;
        this.progress = progress;
        this.totalSize = totalSize;
    }

    @Override
    public DownloadPartResult call() {
        DownloadPartResult result = new DownloadPartResult();
        result.setIndex(index);
        // The long cast prevents int overflow. With rangeSize 1048576, totalSize 2500000 and index
        // 2, start is 2097152 and end is min(3145728, 2500000) − 1 = 2499999, so the last part is
        // shorter.
        long start = (long) index * rangeSize;
        long end = Math.min(start + rangeSize, totalSize) - 1;
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Range", "bytes=" + start + "-" + end);
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            int status = response.getStatusLine().getStatusCode();
            // Only 206 counts as success; a 200 would mean the server ignored Range and sent the
            // whole file.
            if (status != HttpStatus.SC_PARTIAL_CONTENT) {
                // Draining the unused body lets the client release the connection for reuse.
                EntityUtils.consumeQuietly(response.getEntity());
                result.setMessage("part " + index + " status " + response.getStatusLine());
                return result;
            }
            try (InputStream in = response.getEntity().getContent()) {
                // REPLACE_EXISTING lets a rerun overwrite an earlier partial file for this part.
                long size = Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                // This catches short bodies; a file of the wrong size stays on disk and result
                // stays false.
                if (size != end - start + 1) {
                    result.setMessage("part " + index + " size " + size + " expected " + (end - start + 1));
                    return result;
                }
                // Progress grows only after the size check has passed.
                progress.add(size);
            }
            result.setResult(true);
        } catch (Exception e) {
            log.error("download part {} of {} error", index, url, e);
            result.setMessage(e.toString());
        }
        return result;
    }
}
