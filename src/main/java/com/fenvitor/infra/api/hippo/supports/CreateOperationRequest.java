/*
 * Request body recording one operation code against a job id.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 作业操作记录，id 为作业ID
 */
@Data
public class CreateOperationRequest {

    private Long id;

    private Integer operation;
}
