// Stand-in for the maker's transport SDK: a failed call with the node's error code ("11" = token expired).
package com.fenvitor.transport.exception;

import lombok.Getter;

@Getter
public class TransportException extends RuntimeException {

    private final String errorCode;

    private final String errorMessage;

    public TransportException(String errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
