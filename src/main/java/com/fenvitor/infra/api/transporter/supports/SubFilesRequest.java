/*
 * Lists a resource directory's children, with the id put into the query string.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class SubFilesRequest {

    // 资源目录 id
    private Integer id;

    public String url(String endpoint) {
        return endpoint + "/transporter/resource/sub?id=" + id;
    }
}
