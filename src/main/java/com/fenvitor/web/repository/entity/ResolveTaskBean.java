/*
 * One row of resolve_task, covering a scene from the resolve stage through job submission and into
 * the upload stage. plugins holds raw JSON. plugins() normalizes that JSON for job submission, and
 * formatPlugins turns it into the name:version text for the resolve script. pauseAble and
 * resumeAble decide from stage and state whether a task is still open in its upload stage.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.StaticObjects;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@TableName("resolve_task")
@Data
public class ResolveTaskBean {

    /**
     * Supplied by the caller, not generated on insert.
     */
    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    /**
     * 任务组ID
     */
    @TableField("task_id")
    private String taskId;

    @TableField("task_name")
    private String taskName;

    @TableField("software_id")
    private Integer softwareId;

    @TableField("software_name")
    private String softwareName;

    @TableField("software_type")
    private Integer softwareType;

    @TableField("resource_id")
    private Integer resourceId;

    @TableField("resource_name")
    private String resourceName;

    @TableField("gpu")
    private Integer gpu;

    /**
     * 插件列表 JSON，如 [{"name":"redshift","version":"3.5"}]
     */
    @TableField("plugins")
    private String plugins;

    @TableField("scene")
    private String scene;

    @TableField("order_id")
    private Long orderId;

    @TableField("order_number")
    private String orderNumber;

    @TableField("farm_id")
    private Integer farmId;

    @TableField("job_id")
    private Long jobId;

    @TableField("group_id")
    private Long groupId;

    @TableField("state")
    private Integer state;

    /**
     * 1 解析阶段 2 上传阶段
     */
    @TableField("stage")
    private Integer stage;

    /**
     * 数值越大越优先
     */
    @TableField("priority")
    private Long priority;

    @TableField("resolve_msg")
    private String resolveMsg;

    @TableField("resolve_file_path")
    private String resolveFilePath;

    /**
     * 1 已删除，列表中不再显示
     */
    @TableField("deleted")
    private Integer deleted;

    @TableField("create_time")
    private Long createTime;

    @TableField("resolve_start_time")
    private Long resolveStartTime;

    @TableField("resolve_end_time")
    private Long resolveEndTime;

    /**
     * 提交作业用的插件 JSON，没有插件时为 "[]"
     */
    public String plugins() {
        // A null, blank or literal "null" value becomes "[]"; any other text is returned as
        // stored.
        return StringUtils.isBlank(plugins) || "null".equals(plugins) ? "[]" : plugins;
    }

    /**
     * 解析脚本环境变量用的插件文本，如 "redshift:3.5;octane:2022"
     */
    public String formatPlugins() {
        try {
            // Reads through plugins(), so an empty value yields an empty list and the result "".
            // Each entry gives name:version: two entries redshift 3.5 and octane 2022 give
            // "redshift:3.5;octane:2022". A missing key prints as null, so {"name":"x"} gives
            // "x:null".
            List<Map<String, Object>> list = StaticObjects.objectMapper.readValue(plugins(), new TypeReference<>() {
            });
            return list.stream().map(p -> p.get("name") + ":" + p.get("version")).collect(Collectors.joining(";"));
        } catch (JsonProcessingException e) {
            // The checked parse error is rethrown unchecked with the raw value, so callers need no
            // try block.
            throw new IllegalStateException("plugins format error: " + plugins, e);
        }
    }

    /**
     * 上传阶段未结束的任务交给上传队列暂停
     */
    public boolean pauseAble() {
        // Same test as resumeAble. It returns false for a task still in the resolve stage and for
        // one that has ended.
        return Objects.equals(stage, Constants.TaskStage.ING) && !ended();
    }

    /**
     * 上传阶段未结束的任务交给上传队列继续
     */
    public boolean resumeAble() {
        return Objects.equals(stage, Constants.TaskStage.ING) && !ended();
    }

    /**
     * Package-private. Within this check, cancel, success and failure count as ended, and a null
     * state counts as not ended.
     */
    boolean ended() {
        return Objects.equals(state, Constants.TaskState.CANCEL) || Objects.equals(state, Constants.TaskState.SUCCESS)
                || Objects.equals(state, Constants.TaskState.FAILURE);
    }

}
