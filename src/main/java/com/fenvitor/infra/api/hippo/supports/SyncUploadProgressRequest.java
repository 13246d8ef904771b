/*
 * Completed and total file counts for a job group's upload; AutoDispatchProcessor.report sends it.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 同步作业组的上传进度
 */
@Data
public class SyncUploadProgressRequest {

    private Long id;

    private Integer completeNumber;

    private Integer totalNumber;
}
