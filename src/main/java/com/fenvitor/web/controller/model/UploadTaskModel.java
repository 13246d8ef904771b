/*
 * One upload task row with file counts and byte sizes, string time stamps for creation, scanning
 * and uploading, and a speed text. Unlike ResolveTaskModel, state here is display text rather than
 * a numeric code.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "上传任务")
public class UploadTaskModel {

    private String id;

    private String name;

    private String user;

    private Integer stage;

    @Schema(description = "状态文本（按阶段和状态）")
    private String state;

    private Long priority;

    private Integer count;

    private Integer totalCount;

    private Long size;

    private Long totalSize;

    private String createTime;

    private String scanStartTime;

    private String scanEndTime;

    private String uploadStartTime;

    private String uploadEndTime;

    @Schema(description = "上传速度")
    private String speed;

}
