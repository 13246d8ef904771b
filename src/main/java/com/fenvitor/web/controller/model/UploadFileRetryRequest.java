/*
 * Retries one file of an upload task; taskId must be non-blank and the integer file id present.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "重新上传请求实体")
public class UploadFileRetryRequest {

    @NotBlank
    private String taskId;

    @Schema(description = "文件ID")
    @NotNull
    private Integer id;

}
