/*
 * Request to create an upload task under an id that the caller supplies. The id and target must be
 * non-blank and farm must be present, while name and user may be left out.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "创建上传任务请求实体")
public class CreateUploadTaskRequest {

    @Schema(description = "任务ID")
    @NotBlank
    private String id;

    @Schema(description = "任务名称")
    private String name;

    @Schema(description = "农场ID")
    @NotNull
    private Integer farm;

    @Schema(description = "上传目标")
    @NotBlank
    private String target;

    @Schema(description = "用户ID，以当前用户为准")
    private String user;

}
