/*
 * Outer console gateway envelope wrapping a business response in data.
 */
package com.fenvitor.infra.api.xneoconsole;

import lombok.Data;

/**
 * console 网关外层响应，data 为业务层响应
 */
@Data
public class ResultCoat<T> {

    private boolean success;

    private String message;

    private ResultSweater<T> data;
}
