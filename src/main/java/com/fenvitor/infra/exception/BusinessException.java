/*
 * Runtime exception tied to a result code, with its message resolved from the message source when
 * it is built.
 */
package com.fenvitor.infra.exception;

import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.utils.MessageSourceUtils;

/**
 * 业务异常，消息取自消息资源，args 填入其中的 {0}、{1} ...
 */
public class BusinessException extends RuntimeException {

    private final ResultCodeEnum resultCode;

    public BusinessException(ResultCodeEnum resultCode, Object... args) {
        // The message is resolved once at construction with the code's key, such as "E40001", and
        // the supplied args.
        super(MessageSourceUtils.getMessage(resultCode.stringCode(), args));
        this.resultCode = resultCode;
    }

    public ResultCodeEnum getResultCode() {
        return resultCode;
    }
}
