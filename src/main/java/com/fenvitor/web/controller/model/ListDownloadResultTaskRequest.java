/*
 * Paging input for the download task list; page and pageSize default to 1 and 10, and any value
 * below 1 fails validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;

import lombok.Data;

@Data
@Schema(name = "下载任务列表请求实体")
public class ListDownloadResultTaskRequest {

    @Min(1)
    private Integer page = 1;

    @Min(1)
    private Integer pageSize = 10;

}
