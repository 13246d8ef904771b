/*
 * Result of a download request; code starts as the string "0", so a response built without setting
 * it reports that scanning has started.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "下载结果文件返回实体")
public class DownloadJobResultFileResponse {

    @Schema(description = "0：已开始扫描 1：无结果文件")
    private String code = "0";

}
