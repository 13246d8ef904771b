/*
 * Describes a net disk download: which remote file or directory on which farm, of which class, and
 * the local root directory it goes under.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Schema(name = "创建网盘下载任务请求实体")
public class CreateNetDiskTaskRequest {

    @Schema(description = "农场ID")
    @NotNull
    private Integer farmId;

    @Schema(description = "远端文件或目录ID（结果文件时为结果文件或目录ID）")
    @NotNull
    private Long remoteId;

    /**
     * No constraint is declared here, so a missing path passes validation whatever fileClassify
     * holds.
     */
    @Schema(description = "远端路径（资源文件必填，本地目标为 本地根目录/远端名称）")
    private String remotePath;

    @Schema(description = "1：文件 2：目录")
    @NotNull
    @Min(1)
    @Max(2)
    private Integer fileType;

    /**
     * Only checked for null, so a value other than 1 or 4 still passes validation.
     */
    @Schema(description = "1：结果文件 4：资源文件")
    @NotNull
    private Integer fileClassify;

    @Schema(description = "本地下载根目录")
    @NotBlank
    private String localPath;
}
