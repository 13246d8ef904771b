/*
 * Wraps the path rule JSON string that is returned with a download directory.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "下载规则")
public class DownloadRule {

    @Schema(description = "路径规则 JSON")
    private String pathRule;

}
