/*
 * Requests previews of the result files for a job group, or for one job, on a farm. farmId and id
 * are required, while subId and type may be null, in which case type is described as 2.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "预览结果文件请求实体")
public class PreviewDownloadResultRequest {

    @NotNull
    private Integer farmId;

    @Schema(description = "作业组ID")
    @NotNull
    private Long id;

    @Schema(description = "作业ID")
    private Long subId;

    @Schema(description = "文件类型，默认 2")
    private Integer type;

}
