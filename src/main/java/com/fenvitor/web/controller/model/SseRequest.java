/*
 * Identifies the user who opens an SSE connection; userId must be non-blank.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "SSE 连接请求实体")
public class SseRequest {

    @NotBlank
    private String userId;

}
