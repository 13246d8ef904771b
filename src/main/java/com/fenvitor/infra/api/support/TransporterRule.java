/*
 * Size range in MB that decides which files a transporter handles.
 */
package com.fenvitor.infra.api.support;

import lombok.Data;

/**
 * 转发器按文件大小的适用规则，单位 MB，两端都包含
 */
@Data
public class TransporterRule {

    private Long fileMinSize;

    private Long fileMaxSize;
}
