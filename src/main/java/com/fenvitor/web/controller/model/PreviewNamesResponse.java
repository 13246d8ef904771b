/*
 * Returns the local thumbnail directory together with a list of thumbnail names.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "缩略图名称列表返回实体")
public class PreviewNamesResponse {

    @Schema(description = "缩略图本地目录")
    private String localDir;

    private List<String> names;

}
