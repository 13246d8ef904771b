/*
 * One row of download_task, tracking the download of a job group's results through the scan and
 * download stages, with file counts, sizes and stage timestamps. The id is supplied by the caller.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fenvitor.infra.constant.Constants;

import java.util.Objects;

import lombok.Data;

@TableName("download_task")
@Data
public class DownloadTaskBean {

    /**
     * INPUT means no id is generated on insert, so the id must be set before saving.
     */
    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    /**
     * 作业组ID
     */
    @TableField("job_id")
    private Long jobId;

    /**
     * 作业ID，为空时下载整个作业组
     */
    @TableField("sub_job_id")
    private Long subJobId;

    /**
     * 订单号
     */
    @TableField("number")
    private String number;

    @TableField("name")
    private String name;

    @TableField("task_group_name")
    private String taskGroupName;

    @TableField("farm")
    private Integer farm;

    @TableField("root")
    private String root;

    @TableField("duplicate_file_name_policy")
    private Integer duplicateFileNamePolicy;

    @TableField("modified_time_policy")
    private Integer modifiedTimePolicy;

    /**
     * 0 手动下载 1 主动触发 2 关注项目自动触发
     */
    @TableField("auto")
    private Integer auto;

    @TableField("is_key")
    private Integer isKey;

    /**
     * 数值越大越优先
     */
    @TableField("priority")
    private Integer priority;

    @TableField("state")
    private Integer state;

    @TableField("stage")
    private Integer stage;

    @TableField("count")
    private Integer count;

    /**
     * totalCount and totalSize are set when the scan succeeds, counted from the saved file
     * records.
     */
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

    @TableField("download_start_time")
    private Long downloadStartTime;

    @TableField("download_end_time")
    private Long downloadEndTime;

    /**
     * Compares against Constants.DownloadTaskState, a separate constant set from the TaskState
     * used by resolve and net disk tasks. Objects.equals makes a null state match none of these
     * checks.
     */
    public boolean isQueue() {
        return Objects.equals(state, Constants.DownloadTaskState.QUEUE);
    }

    public boolean isRunning() {
        return Objects.equals(state, Constants.DownloadTaskState.RUNNING);
    }

    public boolean isSuccess() {
        return Objects.equals(state, Constants.DownloadTaskState.SUCCESS);
    }

}
