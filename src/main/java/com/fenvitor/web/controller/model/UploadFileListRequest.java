/*
 * Optional task id that filters the upload file list.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "上传文件列表请求实体")
public class UploadFileListRequest {

    private String taskId;

}
