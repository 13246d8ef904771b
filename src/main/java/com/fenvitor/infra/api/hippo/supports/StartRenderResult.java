/*
 * Outcome of starting a render, with a success flag and message.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 开始渲染结果
 */
@Data
public class StartRenderResult {

    private boolean result;

    private String message;
}
