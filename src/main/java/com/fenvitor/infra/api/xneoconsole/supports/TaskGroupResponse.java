/*
 * Per-software task group settings for download layout and resolve environment.
 */
package com.fenvitor.infra.api.xneoconsole.supports;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * 任务组中某个软件的配置
 */
@Data
public class TaskGroupResponse {

    /**
     * 软件类型，字符串形式
     */
    private String softId;

    /**
     * 下载路径规则，如 {"jobName":1,"taskName":0,...}
     */
    private String pathRule;

    /**
     * 下载根目录
     */
    private String picturePath;

    /**
     * 解析时使用的环境变量
     */
    private Map<String, String> environment;

    /**
     * 返回本对象持有的环境变量 map（没有时创建），调用方直接往里追加
     */
    public Map<String, String> environment() {
        // The map is created and stored on first use, so entries callers add persist on this
        // object and are visible through getEnvironment afterwards.
        if (environment == null) {
            environment = new HashMap<>();
        }
        return environment;
    }
}
