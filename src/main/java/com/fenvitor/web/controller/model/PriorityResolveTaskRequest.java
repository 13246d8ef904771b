/*
 * Sets the priority of one resolve task; the id must be non-blank and priority non-null, with no
 * range check on its value.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "调整解析任务优先级请求实体")
public class PriorityResolveTaskRequest {

    @NotBlank
    private String id;

    @NotNull
    private Integer priority;

}
