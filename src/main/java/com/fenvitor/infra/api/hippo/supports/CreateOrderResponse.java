/*
 * Order data from the service plus result and message, which the local caller fills to report
 * success or failure.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 创建订单结果；同时是服务返回的订单数据，result/message 为本地填写
 */
@Data
public class CreateOrderResponse {

    private Long orderId;

    private String number;

    private Long accountId;

    private String accountName;

    private Integer farmId;

    private Integer code;

    private boolean result;

    private String message;
}
