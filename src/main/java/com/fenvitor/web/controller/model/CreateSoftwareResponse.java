/*
 * Empty response body, returned by both the software create and the software update endpoints.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "创建软件返回实体")
public class CreateSoftwareResponse {
}
