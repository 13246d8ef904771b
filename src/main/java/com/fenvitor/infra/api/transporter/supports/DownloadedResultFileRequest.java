/*
 * Marks one result file of a job as downloaded; url() gives the fixed endpoint path.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class DownloadedResultFileRequest {

    private Long id;

    private Long jobGroupId;

    private Long jobId;

    public String url(String endpoint) {
        return endpoint + "/transporter/result/downloaded";
    }
}
