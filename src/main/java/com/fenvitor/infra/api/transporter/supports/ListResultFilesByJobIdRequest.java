/*
 * Query for one job's result files; url() puts groupId, jobId and type into the query string.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class ListResultFilesByJobIdRequest {

    private Long groupId;

    private Long jobId;

    private Integer type;

    public String url(String endpoint) {
        return endpoint + "/transporter/result/job?groupId=" + groupId + "&jobId=" + jobId + "&type=" + type;
    }
}
