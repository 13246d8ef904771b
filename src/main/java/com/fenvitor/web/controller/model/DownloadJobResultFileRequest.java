/*
 * Request to download the result files of a job group, or of one job when subId is set, with
 * policies for file name clashes and file times. Only id and farmId are checked by annotations.
 * verify() must run before use: it rejects a blank root and fills the defaults for auto and isKey.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
@Schema(name = "下载结果文件请求实体")
public class DownloadJobResultFileRequest {

    @Schema(description = "作业组ID")
    @NotNull
    private Long id;

    @Schema(description = "作业ID，为空时下载整个作业组")
    private Long subId;

    @Schema(description = "订单号")
    private String order;

    private String name;

    private String taskGroupName;

    @NotNull
    private Integer farmId;

    @Schema(description = "下载根目录")
    private String root;

    @Schema(description = "文件名冲突处理策略 1：覆盖 2：重命名 3：跳过")
    private Integer duplicateFileNamePolicy;

    @Schema(description = "修改时间策略 1：下载时间 2：出图时间")
    private Integer modifiedTimePolicy;

    @Schema(description = "0：手动下载 1：主动触发 2：关注项目自动触发")
    private Integer auto;

    @Schema(description = "0：保存所有文件 1：只保存关注文件")
    private Integer isKey;

    /**
     * 手动下载校验：必须有下载目录；未指定时按手动下载、保存所有文件处理
     */
    public void verify() {
        // StringUtils.isBlank treats null, empty and whitespace-only text alike, so a root of " "
        // is rejected as well.
        if (StringUtils.isBlank(root)) {
            throw new BusinessException(ResultCodeEnum.EXCEPTION, "下载目录不能为空");
        }
        // Only a null value is replaced; an explicit 1 or 2 is kept as sent.
        if (auto == null) {
            auto = 0;
        }
        // A null isKey becomes 0, so unless the caller says otherwise every file is saved.
        if (isKey == null) {
            isKey = 0;
        }
    }
}
