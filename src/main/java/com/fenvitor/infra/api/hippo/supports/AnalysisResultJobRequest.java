/*
 * Request body that writes back a resolve result, with its state code, content and three
 * timestamps sent as strings.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 回写解析结果，state: 3 无提示成功 4 成功 5 失败
 */
@Data
public class AnalysisResultJobRequest {

    private Long id;

    private Integer type;

    private Integer state;

    private String content;

    private String startLoadTime;

    private String startAnalysisTime;

    private String endAnalysisTime;
}
