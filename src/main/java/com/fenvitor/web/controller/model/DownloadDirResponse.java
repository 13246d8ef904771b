/*
 * Returns the root directory template, the actual download directory and the rule object that
 * holds the path rule JSON.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "获取出图目录返回实体")
public class DownloadDirResponse {

    @Schema(description = "根目录模板")
    private String root;

    @Schema(description = "实际下载目录")
    private String downloadRoot;

    @Schema(description = "下载规则")
    private DownloadRule downloadRule;

}
