/*
 * One file of a download task, with its parent id, path, sizes, state and error codes with their
 * text, progress, hash, net id and key, and priority. Primitive fields such as completeSize, state
 * and error read 0 when unset, while totalSize may be null.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "下载文件返回实体")
public class FindSonResponse {

    private String id;

    private String parentId;

    private String filePath;

    private Long totalSize;

    private long completeSize;

    @Schema(description = "310：等待 311：下载中 312：暂停 313：失败 314：完成")
    private int state;

    private String stateText;

    private int error;

    private String errorText;

    private UploadFileModel.Progress progress;

    private String hash;

    private int modTime;

    private String netId;

    private String netKey;

    private int priority;

}
