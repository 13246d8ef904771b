/*
 * Request body that starts rendering a job group by its id.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 开始渲染作业组，id 为作业组ID
 */
@Data
public class StartRenderJobRequest {

    private Long id;
}
