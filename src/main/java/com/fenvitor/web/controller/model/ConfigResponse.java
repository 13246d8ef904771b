/*
 * Carries the client's global transfer settings as a Lombok @Data bean, so each field gets a
 * getter, setter, equals, hashCode and toString, while Swagger @Schema annotations describe the
 * fields in the API docs.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "配置全局参数请求实体")
public class ConfigResponse {

    @Schema(description = "是否启用aspera")
    private boolean asperaEnable;

    @Schema(description = "是否启用MD5")
    private boolean md5Enable;

    @Schema(description = "上传网速控制  B/s  aspera无效")
    private int uploadRateLimit;

    @Schema(description = "下载网速控制  B/s  aspera无效")
    private int downloadRateLimit;

    /**
     * These two pool sizes are plain ints with no schema description, so they default to 0 when
     * never set.
     */
    private int smallFileThreadPoolSize;

    private int bigFileThreadPoolSize;

    @Schema(description = "上传线程数（网盘）")
    private String uploadThreadPoolSize;

    @Schema(description = "单文件上传线程数（网盘）")
    private String uploadThreadPoolSizePerFile;

    @Schema(description = "下载线程数（网盘）")
    private String downloadThreadPoolSize;

    @Schema(description = "下载根目录")
    private String downloadRoot;

    @Schema(description = "下载规则")
    private DownloadRule downloadRule = new DownloadRule();

    @Schema(description = "下载文件名冲突处理策略 1：覆盖 2：重命名 3：跳过")
    private String duplicateFileNamePolicy;

    @Schema(description = "修改时间策略 1：下载时间 2：出图时间")
    private String modifiedTimePolicy;

    @Schema(description = "是否添加本地下载路径，0：否 1：是")
    private int chooseDownloadPath;

    @Schema(description = "客户端缓存路径")
    private String appDataDir;

    @Schema(description = "传输路线")
    private int transferChannel;
    
}
