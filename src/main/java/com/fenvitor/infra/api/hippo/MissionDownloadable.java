/*
 * Downloadability of a job group and its sub-jobs.
 */
package com.fenvitor.infra.api.hippo;

import java.util.Map;

import lombok.Data;

/**
 * 作业组的可下载信息，code 为 0 时可下载；idsMap 为各子作业是否可下载
 */
@Data
public class MissionDownloadable {

    private Integer code;

    private Map<Long, Boolean> idsMap;

    public boolean downloadable(Long jobId) {
        // A job id missing from idsMap, or mapped to null, counts as not downloadable.
        return Boolean.TRUE.equals(idsMap.get(jobId));
    }
}
