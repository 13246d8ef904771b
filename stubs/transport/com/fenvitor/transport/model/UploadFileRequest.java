// Stand-in for the maker's transport SDK: one file to upload to a node.
package com.fenvitor.transport.model;

import com.fenvitor.transport.event.DefaultProgressListener;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

@Data
public class UploadFileRequest {

    // 本地文件
    private String uploadFile;

    // 远端 key
    private String path;

    private Long size;

    private Long modifyTime;

    private String hash;

    private String hashType;

    private String channel;

    private TransmitEngine transmitEngine = TransmitEngine.HTTP;

    private long partSize = 4 * 1024 * 1024L;

    // 单文件并发分片数
    private int taskNum = 1;

    private boolean enableCheckpoint;

    private String checkpointFile;

    private DefaultProgressListener progressListener;

    // 为 false 时停止
    private AtomicBoolean runnable;

    // 为 true 时停止
    private AtomicBoolean paused;
}
