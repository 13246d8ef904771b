/*
 * One released software version, plus the location of its policy.json manifest.
 */
package com.fenvitor.infra.updater;

import lombok.Data;

@Data
public class ReleaseVersion {

    private Integer softwareId;

    private String version;

    /**
     * policy.json 地址，文件与其同目录
     */
    private String policyUrl;
}
