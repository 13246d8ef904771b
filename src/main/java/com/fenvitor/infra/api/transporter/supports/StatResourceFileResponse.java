/*
 * Resource details returned by a stat call.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class StatResourceFileResponse {

    private Long id;

    private String name;

    private Long size;

    // 对象 key，即资源的远端路径
    private String key;
}
