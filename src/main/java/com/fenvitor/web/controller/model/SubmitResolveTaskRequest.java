/*
 * Submits a resolve task with the result parameters, as edited by the client, in a free-form map.
 * The id, model and uploadMode fields are required, while the block and key frame settings are
 * optional.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.Map;

import lombok.Data;

@Data
@Schema(name = "提交解析任务请求实体")
public class SubmitResolveTaskRequest {

    @NotBlank
    private String id;

    @Schema(description = "解析结果参数（客户端修改后）")
    @NotNull
    private Map<String, Object> model;

    @Schema(description = "0：单个文件模式 1：工程文件模式")
    @NotNull
    private Integer uploadMode;

    /**
     * A nullable Integer, so leaving it out sends null rather than 0.
     */
    @Schema(description = "上传完成后暂停 0：否 1：是")
    private Integer pauseAfterUpload;

    private Integer blockType;

    private Integer blockCount;

    private Integer keyFramesStrategy;

}
