/*
 * Body listing resource ids to delete; url() appends the fixed delete path to the endpoint.
 */
package com.fenvitor.infra.api.transporter.supports;

import java.util.List;

import lombok.Data;

@Data
public class DeleteResourceFileRequest {

    private List<Long> ids;

    public String url(String endpoint) {
        return endpoint + "/transporter/resource/delete";
    }
}
