/*
 * Looks up one result file's attributes by id and type through the query string.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class ResultFileAttributeRequest {

    private Long id;

    private String type;

    public String url(String endpoint) {
        return endpoint + "/transporter/result/detail?id=" + id + "&type=" + type;
    }
}
