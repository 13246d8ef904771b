/*
 * One row of upload_task, with its farm, target, priority, progress counts and sizes, and scan and
 * upload timestamps.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fenvitor.infra.constant.Constants;

import java.util.Objects;

import lombok.Data;

@TableName("upload_task")
@Data
public class UploadTaskBean {

    /**
     * With the INPUT id type, the caller must set the id before insert.
     */
    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    @TableField("user")
    private String user;

    @TableField("name")
    private String name;

    @TableField("farm")
    private Integer farm;

    @TableField("target")
    private String target;

    /**
     * Compared against Constants.UploadTaskState, a constant set separate from the TaskState used
     * by resolve tasks.
     */
    @TableField("state")
    private Integer state;

    @TableField("stage")
    private Integer stage;

    /**
     * 数值越大越优先
     */
    @TableField("priority")
    private Long priority;

    @TableField("count")
    private Integer count;

    @TableField("total_count")
    private Integer totalCount;

    @TableField("size")
    private Long size;

    @TableField("total_size")
    private Long totalSize;

    @TableField("remark")
    private String remark;

    @TableField("create_time")
    private Long createTime;

    @TableField("scan_start_time")
    private Long scanStartTime;

    @TableField("scan_end_time")
    private Long scanEndTime;

    @TableField("upload_start_time")
    private Long uploadStartTime;

    @TableField("upload_end_time")
    private Long uploadEndTime;

    /**
     * Objects.equals keeps these checks null-safe: a row with no state is neither queued, running
     * nor failed.
     */
    public boolean isQueue() {
        return Objects.equals(state, Constants.UploadTaskState.QUEUE);
    }

    public boolean isRunning() {
        return Objects.equals(state, Constants.UploadTaskState.RUNNING);
    }

    public boolean isFailure() {
        return Objects.equals(state, Constants.UploadTaskState.FAILURE);
    }

}
