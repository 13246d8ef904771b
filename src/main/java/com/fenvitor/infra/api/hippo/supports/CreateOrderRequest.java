/*
 * Request body for creating an order; it carries only the resource id.
 */
package com.fenvitor.infra.api.hippo.supports;

import lombok.Data;

/**
 * 创建订单请求
 */
@Data
public class CreateOrderRequest {

    private Integer resourceId;
}
