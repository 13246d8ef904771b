/*
 * Optional filter for the software list; a null softwareType is allowed and carries no constraint.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

@Data
@Schema(name = "软件列表请求实体")
public class ListSoftwareRequest {

    @Schema(description = "软件类型")
    private Integer softwareType;

}
