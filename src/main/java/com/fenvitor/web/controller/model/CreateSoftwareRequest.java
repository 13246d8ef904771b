/*
 * Request body for adding a software entry; both the name and the path must be non-blank to pass
 * validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "创建软件请求实体")
public class CreateSoftwareRequest {

    @NotBlank
    private String softwareName;

    @NotBlank
    private String softwarePath;

}
