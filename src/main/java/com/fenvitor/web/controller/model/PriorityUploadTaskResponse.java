/*
 * Returns the priority change result as a primitive int, so an unset result reads 0.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "调整上传任务优先级返回实体")
public class PriorityUploadTaskResponse {

    @Schema(description = "1：成功")
    private int result;

}
