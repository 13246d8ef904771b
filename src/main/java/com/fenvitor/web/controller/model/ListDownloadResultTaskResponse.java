/*
 * One page of download tasks, echoing page and pageSize and adding the total row count and the
 * page count.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "下载任务列表返回实体")
public class ListDownloadResultTaskResponse {

    private Integer page;

    private Integer pageSize;

    private long total;

    private long totalPage;

    private List<DownloadResultFileModel> list;

}
