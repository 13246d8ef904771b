/*
 * Sets one priority on several upload tasks; the ids must be non-empty and priority non-null.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "调整上传任务优先级请求实体")
public class PriorityUploadTaskRequest {

    @NotEmpty
    private List<String> ids;

    @NotNull
    private Integer priority;

}
