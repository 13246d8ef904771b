/*
 * Lists the ids of download tasks to resume; a null or empty list fails validation.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "继续下载任务请求实体")
public class ResumeDownloadResultTaskRequest {

    @NotEmpty
    private List<String> ids;

}
