/*
 * Extends the resolve task row with the plugin JSON, a resolve message and the parsed result
 * model. Because callSuper is true, equals, hashCode and toString also cover the inherited
 * ResolveTaskModel fields.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.infra.resolve.supports.ResolveResultModel;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Schema(name = "解析任务详情返回实体")
public class DetailResolveTaskResponse extends ResolveTaskModel {

    @Schema(description = "插件列表 JSON")
    private String plugins;

    private String resolveMsg;

    @Schema(description = "解析结果，上传阶段为空")
    private ResolveResultModel model;

}
