// Stand-in for the maker's transport SDK: envelope of the node's transfer API (code "0" = success).
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class GenericResult<T> {

    private String code;

    private String message;

    private T data;
}
