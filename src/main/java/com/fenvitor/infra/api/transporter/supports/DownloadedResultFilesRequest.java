/*
 * Marks several result files of a job group as downloaded in one call, at the batch path.
 */
package com.fenvitor.infra.api.transporter.supports;

import java.util.List;

import lombok.Data;

@Data
public class DownloadedResultFilesRequest {

    private List<Long> ids;

    private Long jobGroupId;

    public String url(String endpoint) {
        return endpoint + "/transporter/result/downloaded/batch";
    }
}
