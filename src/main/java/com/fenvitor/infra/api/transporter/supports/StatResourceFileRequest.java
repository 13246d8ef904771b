/*
 * Looks up one resource's details by id and type through the query string.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class StatResourceFileRequest {

    private Long id;

    private String type;

    public String url(String endpoint) {
        return endpoint + "/transporter/resource/stat?id=" + id + "&type=" + type;
    }
}
