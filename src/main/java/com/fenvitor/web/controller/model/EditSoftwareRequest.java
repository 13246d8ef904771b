/*
 * Changes the stored path of one software entry; both the id and the new softwarePath must be
 * non-blank.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

@Data
@Schema(name = "修改软件请求实体")
public class EditSoftwareRequest {

    @NotBlank
    private String id;

    @NotBlank
    private String softwarePath;

}
