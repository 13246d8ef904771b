/*
 * Outcome of submitting a job group, with a success flag and message.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 提交作业组结果
 */
@Data
public class SubmitJobResult {

    private boolean result;

    private String message;
}
