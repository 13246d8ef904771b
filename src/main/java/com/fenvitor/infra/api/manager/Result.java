/*
 * Generic envelope with code, success flag, message and typed payload.
 */
package com.fenvitor.infra.api.manager;

import lombok.Data;

/**
 * farm manager 的应答外壳
 */
@Data
public class Result<T> {

    private Integer code;

    private boolean success;

    private String message;

    private T data;
}
