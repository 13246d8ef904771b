/*
 * A user's product type plus default download root and path rule.
 */
package com.fenvitor.infra.api.xneoconsole.supports;

import lombok.Data;

/**
 * 用户通用配置
 */
@Data
public class UserConfigResponse {

    private Integer productType;

    /**
     * 下载根目录
     */
    private String picturePath;

    /**
     * 下载路径规则
     */
    private String pathRule;
}
