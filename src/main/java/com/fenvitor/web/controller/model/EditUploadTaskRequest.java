/*
 * Names the upload tasks to edit; validation rejects a null or empty id list.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "编辑上传任务请求实体")
public class EditUploadTaskRequest {

    @NotEmpty
    private List<String> ids;

}
