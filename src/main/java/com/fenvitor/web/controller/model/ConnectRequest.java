/*
 * Network-test request body; @NotNull rejects a missing farm list under validation, but an empty
 * list passes.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "网络测试参数请求实体")
public class ConnectRequest {

  @Schema(description = "农场id列表")
  @NotNull
  private List<Integer> farmIds;

}
