/*
 * Asks for the output directory of one job, and jobId must be present to pass validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "获取出图目录请求实体")
public class DownloadDirRequest {

    @Schema(description = "作业ID")
    @NotNull
    private Long jobId;

}
