/*
 * Names a client log file and its size; fileSize is a primitive long, so it is 0 when omitted.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "上传客户端日志请求实体")
public class UploadClientLogRequest {

    private String fileName;

    private long fileSize;

}
