/*
 * Upload and download estimates, each given as a raw speed plus speed and remaining-time display
 * text, along with the count of queued or uploading tasks.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "时长预估返回实体")
public class EstimateResponse {

    private long uploadSpeed;

    private String uploadSpeedText;

    private String uploadRemainText;

    @Schema(description = "排队或上传中的任务数")
    private int taskCount;

    private long downloadSpeed;

    private String downloadSpeedText;

    private String downloadRemainText;

}
