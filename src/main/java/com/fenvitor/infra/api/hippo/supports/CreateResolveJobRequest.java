/*
 * Request body creating a resolve job under an existing order for one scene file.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 创建解析作业请求
 */
@Data
public class CreateResolveJobRequest {

    private Long orderId;

    private String taskId;

    private String taskName;

    private String scenePath;

    private Integer softwareType;
}
