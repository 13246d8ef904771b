// Stand-in for the maker's transport SDK: one file to download, by absolute URL or by node parameters (key).
package com.fenvitor.transport.model;

import com.fenvitor.transport.event.DefaultProgressListener;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

@Data
public class DownloadFileRequest {

    // 预签名等绝对地址，不带凭证
    private URL absoluteUrl;

    // 无绝对地址时从转发器按参数（key）下载
    private Map<String, String> parameters;

    // 下载完成后的文件，下载中写入 <文件>.part
    private String tempDownloadFile;

    // 目标已存在时改名为 name(1).ext
    private boolean autoRename;

    private Long totalSize;

    private long partSize = 10 * 1024 * 1024L;

    private int taskNum = 1;

    private boolean enableCheckpoint;

    private String checkpointFile;

    private DefaultProgressListener progressListener;

    private AtomicBoolean runnable;

    private AtomicBoolean paused;
}
