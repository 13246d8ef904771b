/*
 * One uploaded file row with its task, path, size, state and text, and a nested progress block
 * that download rows also use.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "上传文件")
public class UploadFileModel {

    private String id;

    private String taskId;

    @Schema(description = "任务名称")
    private String number;

    private String filePath;

    private Long size;

    @Schema(description = "300：等待 301：上传中 302：暂停 303：失败 307：等待同步")
    private int state;

    private String stateText;

    private String errorText;

    private Progress progress;

    @Data
    @Schema(name = "进度")
    public static class Progress {

        @Schema(description = "百分比 0-100")
        private int progress;

        @Schema(description = "如 1.50MB/3.00MB")
        private String progressText;

        private String speed;

    }
}
