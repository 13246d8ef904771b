/*
 * Selects one thumbnail by farm, job group, optional job and type. farmId, jobId and type must be
 * present, and a null filter falls back to the first file as its description states.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "缩略图请求实体")
public class PreviewThumbnailRequest {

    @NotNull
    private Integer farmId;

    @Schema(description = "作业组ID")
    @NotNull
    private Long jobId;

    @Schema(description = "作业ID")
    private Long subId;

    @NotNull
    private Integer type;

    @Schema(description = "文件名，默认第一个文件")
    private String filter;

}
