/*
 * Plans a resource upload of a given file count and total size into a remote directory.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class ResourcePlanRequest {

    // 上传的目标远端目录
    private String remotePath;

    private Integer count;

    private Long size;

    public String url(String endpoint) {
        return endpoint + "/transporter/resource/plan";
    }
}
