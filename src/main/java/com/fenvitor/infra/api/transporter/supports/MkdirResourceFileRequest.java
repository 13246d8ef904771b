/*
 * Creates a named directory under a parent resource id, at the fixed mkdir path.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class MkdirResourceFileRequest {

    private Long parentId;

    private String name;

    public String url(String endpoint) {
        return endpoint + "/transporter/resource/mkdir";
    }
}
