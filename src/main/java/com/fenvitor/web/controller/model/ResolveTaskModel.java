/*
 * One resolve task as shown to clients: its order, job, group and farm ids, time stamps kept as
 * strings, priority, stage and state, and the resource and software it uses. The totalCount and
 * count fields describe file counts of the upload stage, stage 2.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "解析任务")
public class ResolveTaskModel {

    private String id;

    private String orderNumber;

    private Long orderId;

    private Long jobId;

    private Long groupId;

    private Integer farmId;

    private String createTime;

    private String resolveStartTime;

    private String resolveEndTime;

    private Long priority;

    @Schema(description = "1：解析阶段 2：上传阶段")
    private Integer stage;

    private Integer state;

    private Integer gpu;

    private Integer resourceId;

    private String resourceName;

    private String scene;

    private String softwareName;

    private Integer softwareId;

    private Integer softwareType;

    private String taskId;

    private String taskName;

    @Schema(description = "上传阶段的文件总数")
    private Integer totalCount;

    @Schema(description = "上传阶段已完成的文件数")
    private Integer count;

}
