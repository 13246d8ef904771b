/*
 * Request body submitting a job group's render settings: scene, software, resource, plugins, block
 * splitting, key-frame strategy, environment variables, custom values and result path. Most fields
 * are nullable wrappers and stay null unless set.
 */
package com.fenvitor.infra.api.hippo.supports;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 提交作业组，id 为作业组ID
 */
@Data
public class SubmitJobRequest {

    private Long id;

    private String taskId;

    private String taskName;

    private String name;

    private String scenePath;

    private String software;

    private Integer softwareId;

    private Integer softwareType;

    private Integer resourceId;

    private String plugins;

    private Integer uploadStop;

    private Integer blockType;

    private Integer blockCount;

    // 0 单个文件模式，1 工程文件模式
    private Integer mode;

    private Integer keyFramesStrategy;

    private Integer split;

    private Integer fileCount;

    private String ext;

    private List<Object> envVars;

    private Map<String, Object> custom;

    private String resultRootPath;

    private List<Object> modelParameters;

    private Integer method;
}
