/*
 * Transporter response envelope with a string code, message, success flag and payload.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class TransporterResult<T> {

    // "0" 为成功
    private String code;

    private String message;

    private boolean successful;

    private T data;
}
