/*
 * Job group detail returned by hippo. name() and sceneName() derive display names from the stored
 * paths with commons-io helpers.
 */
package com.fenvitor.infra.api.hippo;

import lombok.Data;

import org.apache.commons.io.FilenameUtils;

/**
 * 作业组详情，submitTime 格式 yyyy-MM-dd'T'HH:mm:ss
 */
@Data
public class MissionDetail {

    private Long id;

    // 作业名称，可能带有场景的目录
    private String name;

    // 订单号
    private String number;

    private String taskId;

    private String taskName;

    private String softwareType;

    private String farmId;

    private String submitTime;

    private String scenePath;

    private String realOutputPath;

    /**
     * 去掉目录后的作业名称，如 "C/proj/shot.max" 得到 "shot.max"
     */
    public String name() {
        // getName keeps the text after the last / or \ and returns null when name is null.
        return FilenameUtils.getName(name);
    }

    /**
     * 场景文件名去掉扩展名，无场景路径时为 null
     */
    public String sceneName() {
        // For example, scenePath "D:\\scenes\\shot.max" gives "shot".
        return scenePath == null ? null : FilenameUtils.getBaseName(scenePath);
    }
}
