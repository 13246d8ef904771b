/*
 * Carries the id of the resolve task to retry; a blank id fails validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "重试解析任务请求实体")
public class RetryResolveTaskRequest {

    @NotBlank
    private String id;

}
