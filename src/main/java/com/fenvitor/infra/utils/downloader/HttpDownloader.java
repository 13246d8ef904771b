/*
 * Downloads a URL to a local path and returns only once the file is complete, reporting the
 * outcome as a boolean. start first probes the size with a one-byte range request through a shared
 * pooled client. It then creates an empty file, copies the URL straight to the target, or, from
 * 100 MB up, fetches 10 MB ranges one after another into a temporary directory beside the target
 * and joins them in index order. The temporary directory is removed on every outcome, and any
 * exception is logged and turned into false.
 */
package com.fenvitor.infra.utils.downloader;

import com.fenvitor.infra.utils.UUIDGenerator;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载并等待下载完成
 */
public class HttpDownloader {
    private final static Logger log = LoggerFactory.getLogger(HttpDownloader.class);

    private static CloseableHttpClient httpClient;

    static {
        // The pool allows up to 500 connections both in total and per route, so one download host
        // can use the whole pool.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        //最大连接数
        connManager.setMaxTotal(500);
        //每个路由默认最大连接数
        connManager.setDefaultMaxPerRoute(500);

        // Connect timeout is 5 s, socket read timeout 60 s, and the wait for a free pooled
        // connection at most 1 s; the direct path passes the same 5 s and 60 s to copyURLToFile.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(5000)
                .setSocketTimeout(60000)
                .setConnectionRequestTimeout(1000)
                .build();

        httpClient = HttpClients.custom()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(requestConfig).build();
    }


    /**
     * Static-only utility; never instantiated.
     */
    private HttpDownloader() {
    }

    /**
     * 下载文件
     *
     * @param url    文件地址
     * @param target 下载本地文件目标
     * @return 成功true / 失败false
     */
    public static boolean start(String url, Path target) {
        // Stays null unless the chunked branch runs, so the finally block deletes only a directory
        // this call created.
        Path tmpDir = null;
        try {
            // A result of -1, returned when the server ignores the range, is neither 0 nor at
            // least 100 MB, so it takes the direct download branch.
            long totalSize = totalSize(httpClient, url);

            if (totalSize == 0) {
                // Files.createFile fails if the path exists, so any old target is removed first.
                FileUtils.deleteQuietly(target.toFile());
                Files.createFile(target);
                log.info("ZERO file download success");
            }

            // 大于等于100M则使用分段下载
            else if (totalSize >= 100 * 1024 * 1024) {
                // 临时文件-分片
                tmpDir = Paths.get(target.getParent().toString(), UUIDGenerator.create());
                // Named with a fresh UUID under the target's parent, so each call writes its parts
                // into its own directory.
                tmpDir.toFile().mkdirs();

                List<DownloadPartResult> resultList = syncDownload(url, tmpDir, target, totalSize);

                // Any failed part aborts the download before merging; the finally block still
                // deletes the parts already written.
                for (DownloadPartResult result : resultList) {
                    if (result.isResult()) {
                        continue;
                    }

                    log.error(result.toString());

                    return false;
                }

                // Part files are named 0 to n-1, so the list size is the number of files to join.
                merge(target, tmpDir, resultList.size());

                return true;
            }

            // 小于100M则直接下载
            else {
                log.info("start direct download file totalSize:{} target:{}", totalSize, target);
                File targetFile = target.toFile();
                FileUtils.deleteQuietly(targetFile);

                // Opens its own connection through URL rather than the pooled client.
                FileUtils.copyURLToFile(new URL(url), targetFile, 5000, 60000);

                log.info("end direct download file totalSize:{} target:{}", totalSize, target);
            }

        } catch (Exception ex) {
            log.error("download file error", ex);
            return false;
        } finally {
            if (tmpDir != null) {
                FileUtils.deleteQuietly(tmpDir.toFile());
            }
        }

        // Reached after the zero-size and direct branches.
        return true;
    }


    /**
     * 每个文件分片大小
     */
    private static int RANGE_SIZE = 10 * 1024 * 1024;


    /**
     * 下载
     */
    static List<DownloadPartResult> syncDownload(String url, Path tmpDir, Path target, long totalSize) throws Exception {
        log.info("start part download file totalSize:{} target:{}", totalSize, target);

        // 分片数量
        int partCount = partCount(totalSize, RANGE_SIZE);

        // 进度
        DownloadProgress downloadProgress = new DownloadProgress(totalSize);

        List<DownloadPartResult> resultList = new ArrayList<>();

        // Parts run one at a time on the calling thread, with each Downloader's call() invoked
        // directly; all parts share one progress tracker sized to the whole file.
        for (int i = 0; i < partCount; i++) {
            //分块文件路径
            Path targetTmpPath = Paths.get(tmpDir.toString(), "" + i);

            // Part i gets its index and the 10 MB range size, and its file is the index name under
            // tmpDir.
            Downloader downloader = new Downloader(httpClient, url, i, RANGE_SIZE, targetTmpPath, downloadProgress, totalSize);
            DownloadPartResult result = downloader.call();
            resultList.add(result);
        }

        log.info("end part download file totalSize:{} target:{}", totalSize, target);

        return resultList;
    }


    /**
     * 合并
     */
    static void merge(Path target, Path sourceRoot, int partCount) throws IOException {
        log.info("start merge file partCount:{} sourceRoot：{} target:{}", partCount, sourceRoot, target);

        String root = sourceRoot.toString();

        // CREATE_NEW below fails on an existing file, so the target is cleared first.
        FileUtils.deleteQuietly(target.toFile());

        try (FileChannel outChannel = FileChannel.open(target, StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW)) {

            for (int i = 0; i < partCount; i++) {
                Path source = Paths.get(root, "" + i);

                try (FileChannel inChannel = FileChannel.open(source, StandardOpenOption.READ)) {
                    // Copies each part from offset 0 to its end; the output channel's position
                    // advances, so parts are laid end to end.
                    inChannel.transferTo(0, Long.MAX_VALUE, outChannel);
                }
            }
        }

        log.info("end merge file partCount:{} sourceRoot：{} target:{}", partCount, sourceRoot, target);
    }

    static int partCount(long totalSize, int rangeSize) {
        // Ceiling division: 105 MB with 10 MB ranges gives 10 full parts plus 1 for the 5 MB
        // remainder, 11 in all, while exactly 100 MB gives 10.
        return (int) (totalSize / rangeSize + ((totalSize % rangeSize) > 0 ? 1 : 0));
    }

    static long totalSize(CloseableHttpClient httpClient, String url) throws IOException {
        HttpGet httpGet = new HttpGet(url);

        // Asks for byte 0 only, so a range-capable server replies 206 with the full length in
        // Content-Range.
        httpGet.addHeader("Range", "bytes=" + 0 + "-" + 0);

        try (CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
            // The body is drained before the headers are read, so the connection can go back to
            // the pool when the response closes.
            EntityUtils.consumeQuietly(httpResponse.getEntity());

            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
                Header header = httpResponse.getFirstHeader("Content-Range");

                // Takes the text after the slash: for "bytes 0-0/52428800" the size is 52428800.
                long totalSize = Long.valueOf(header.getValue().substring(header.getValue().indexOf("/") + 1));

                return totalSize;
            } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                // 416 for a request of byte 0 means the resource has no bytes, which start handles
                // by creating an empty file.
                return 0;
            } else if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 服务端不支持分段：大小未知，按小文件直接下载
                return -1;
            } else {
                // Any other status fails the probe; start catches the exception and returns false.
                throw new IOException(httpResponse.getStatusLine().toString());
            }
        }
    }

}
