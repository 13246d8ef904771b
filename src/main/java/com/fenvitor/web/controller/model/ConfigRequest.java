/*
 * Carries a client's global transfer settings, with Bean Validation constraints checked when the
 * request is validated and Swagger schema text for API docs.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.Length;

@Data
@Schema(name = "配置全局参数请求实体")
public class ConfigRequest {

    @Schema(description = "是否启用aspera")
    @NotNull
    private Boolean asperaEnable;

    @Schema(description = "是否启用MD5")
    @NotNull
    private Boolean md5Enable;

    @Schema(description = "上传网速控制  B/s  aspera无效")
    @Min(1)
    private int uploadRateLimit;

    @Schema(description = "下载网速控制  B/s  aspera无效")
    @Min(1)
    private int downloadRateLimit;

    /**
     * Neither pool size has a constraint, so an absent value stays 0.
     */
    private int smallFileThreadPoolSize;

    private int bigFileThreadPoolSize;

    @Schema(description = "下载根目录")
    private String downloadRoot;

    @Schema(description = "上传线程数（网盘）")
    @Length(max = 4)
    private String uploadThreadPoolSize;

    @Schema(description = "单文件上传线程数（网盘）")
    @Length(max = 4)
    private String uploadThreadPoolSizePerFile;

    @Schema(description = "下载线程数（网盘）")
    @Length(max = 4)
    private String downloadThreadPoolSize;

    @Schema(description = "下载文件名冲突处理策略 1：覆盖 2：重命名 3：跳过")
    @Length(max = 4)
    private String duplicateFileNamePolicy;

    @Schema(description = "修改时间策略 1：下载时间 2：出图时间")
    @Length(max = 4)
    private String modifiedTimePolicy;

    /**
     * Only 0 or 1 pass; an omitted value is 0.
     */
    @Schema(description = "是否添加本地下载路径，0：否 1：是")
    @Min(0)
    @Max(1)
    private int chooseDownloadPath;

    @Schema(description = "客户端缓存路径")
    private String appDataDir;

    @Schema(description = "传输通道 1：线路一 2：线路二")
    @Min(1)
    private Integer transferChannel;

}
