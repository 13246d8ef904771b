/*
 * Queries a task group's configuration for one software type.
 */
package com.fenvitor.infra.api.xneoconsole.supports;

import lombok.Data;

@Data
public class TaskGroupRequest {

    /**
     * 任务组 id
     */
    private String taskId;

    private Integer softwareType;
}
