/*
 * Carries the id of the resolve task whose details are requested; blank ids fail validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "解析任务详情请求实体")
public class DetailResolveTaskRequest {

    @NotBlank
    private String id;

}
