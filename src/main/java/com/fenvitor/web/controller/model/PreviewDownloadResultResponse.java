/*
 * Pairs a file id with a pre-signed URL for viewing that file.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "预览结果文件返回实体")
public class PreviewDownloadResultResponse {

    private Long id;

    private String preSignedUrl;

}
