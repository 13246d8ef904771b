/*
 * Returns the edit result as a primitive int, so an unset result reads 0, the failure value.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "编辑上传任务返回实体")
public class EditUploadTaskResponse {

    @Schema(description = "1：成功 0：失败")
    private int result;

}
