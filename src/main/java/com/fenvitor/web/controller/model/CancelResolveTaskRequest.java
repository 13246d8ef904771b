/*
 * Carries the id of the resolve task to cancel, and validation rejects a null, empty or
 * whitespace-only id.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "取消解析任务请求实体")
public class CancelResolveTaskRequest {

    @NotBlank
    private String id;

}
