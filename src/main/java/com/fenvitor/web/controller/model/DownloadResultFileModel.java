/*
 * One row of the download task list, holding the task's counts, sizes, state and progress.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "下载任务")
public class DownloadResultFileModel {

    private String id;

    private Long jobId;

    @Schema(description = "订单号")
    private String order;

    private String name;

    private String taskGroupName;

    private Integer priority;

    @Schema(description = "310：等待 311：下载中 312：暂停 313：失败 314：完成 315")
    private int state;

    private Integer completeNumber;

    private Integer totalNumber;

    @Schema(description = "已完成/总数，如 3/7")
    private String fileCount;

    private Long completeSize;

    private Long totalSize;

    /**
     * Reuses the nested progress type of the upload file model for download rows.
     */
    private UploadFileModel.Progress progress;

}
