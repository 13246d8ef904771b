/*
 * Reports the retry flag together with the id of the task involved.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "重新上传返回实体")
public class UploadFileRetryResponse {

    private boolean retry;

    private String taskId;

}
