/*
 * Serializable response bean for a client log upload request. Lombok @Data generates its
 * accessors, equals, hashCode and toString, and @Schema supplies the OpenAPI documentation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Data;

import java.io.Serializable;

@Data
@Schema(name = "上传客户端日志响应实体")
public class UploadClientLogResponse implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    @Schema(description = "静态资源表id", example = "")
    private Integer staticResourceId;

    @Schema(description = "host")
    private String host;

    @Schema(description = "Access Key")
    private String accessKeyId;

    @Schema(description = "对象名", example = "webConsole/static/images/898f5f2a71a54b4ea280ae3a0baf9f88.jpg")
    private String objectName;

    @Schema(description = "上传策略")
    private String policy;

    @Schema(description = "签名")
    private String signature;

    /**
     * Optional per its schema description, so callers must accept a null expiry.
     */
    @Schema(description = "过期时间，可为空")
    private String expire;

    @Schema(description = "域名")
    private String domain;

}
