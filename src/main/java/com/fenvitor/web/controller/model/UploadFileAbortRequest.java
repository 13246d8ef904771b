/*
 * Aborts a set of files within one upload task; taskId must be non-blank and the list of integer
 * file ids non-empty.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "终止上传请求实体")
public class UploadFileAbortRequest {

    @NotBlank
    private String taskId;

    @Schema(description = "文件ID列表")
    @NotEmpty
    private List<Integer> ids;

}
