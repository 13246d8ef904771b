/*
 * One resource entry: id, name, size and file-or-directory type.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class FileMode {

    private Long id;

    private String name;

    private Long size;

    // "1" 目录，"0" 文件
    private String type;
}
