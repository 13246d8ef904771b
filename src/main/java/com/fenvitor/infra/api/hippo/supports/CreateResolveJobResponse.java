/*
 * Response for a new resolve job, with job and group ids plus a locally filled outcome.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 创建解析作业结果；id 为作业ID，groupId 为作业组ID
 */
@Data
public class CreateResolveJobResponse {

    private Long id;

    private Long groupId;

    private Integer code;

    private boolean result;

    private String message;
}
