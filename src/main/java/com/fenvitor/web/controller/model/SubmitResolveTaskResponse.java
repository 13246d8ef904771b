/*
 * Empty response body returned when a resolve task is submitted.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "提交解析任务返回实体")
public class SubmitResolveTaskResponse {
}
