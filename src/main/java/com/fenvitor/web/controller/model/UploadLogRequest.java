/*
 * Request bean passed to IUploadManager.uploadLog. It declares no fields, so Lombok's equals
 * treats all instances as equal.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "上传日志请求实体")
public class UploadLogRequest implements Serializable {

    private static final long serialVersionUID = 1L;

}
