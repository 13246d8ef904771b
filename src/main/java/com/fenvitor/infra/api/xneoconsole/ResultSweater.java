/*
 * Inner console response carrying a success flag, message and payload.
 */
package com.fenvitor.infra.api.xneoconsole;

import lombok.Data;

/**
 * console 业务层响应
 */
@Data
public class ResultSweater<T> {

    private boolean success;

    private String message;

    private T data;
}
