/*
 * Inner service envelope carrying a success flag, business code, message and payload.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 服务层结果，code 为业务码
 */
@Data
public class ResultSweater<T> {

    private boolean success;

    private Integer code;

    private String msg;

    private T data;
}
