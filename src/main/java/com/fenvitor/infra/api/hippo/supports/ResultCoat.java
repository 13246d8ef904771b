/*
 * Outer gateway envelope; the service result and its payload sit nested in data.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 网关外层结果，data 为服务层结果
 */
@Data
public class ResultCoat<T> {

    private boolean success;

    private String message;

    private ResultSweater<T> data;
}
