/*
 * Serializable result of IUploadManager.uploadLog, with accessors generated by Lombok @Data.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "上传日志返回实体")
public class UploadLogResponse implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so an unset result reads as null rather than false.
     */
    @Schema(description = "上传是否成功")
    private Boolean compressResult;

}
