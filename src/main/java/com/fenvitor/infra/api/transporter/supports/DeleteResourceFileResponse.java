/*
 * Response from a resource delete, holding the removed count.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class DeleteResourceFileResponse {

    // 删除的文件和目录数
    private int count;
}
