package com.fenvitor.infra.api.support;

import lombok.Data;

/**
 * console 颁发的 farm 访问凭证
 */
@Data
public class FarmToken {

    /**
     * jwt
     */
    private String token;

    /**
     * farm manager 地址
     */
    private String endpoint;
}
