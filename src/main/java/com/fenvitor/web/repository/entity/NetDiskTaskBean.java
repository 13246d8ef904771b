/*
 * One row of net_disk_task, recording the remote item to fetch, where it lands locally, and its
 * scan progress.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fenvitor.infra.constant.Constants;

import java.util.Objects;

import lombok.Data;

@TableName("net_disk_task")
@Data
public class NetDiskTaskBean {

    /**
     * Set by NetDiskManagerImpl from UUIDGenerator before the row is saved.
     */
    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    @TableField("farm_id")
    private Integer farmId;

    /**
     * 1 结果文件 4 资源文件
     */
    @TableField("file_classify")
    private Integer fileClassify;

    /**
     * 1 文件 其他为目录
     */
    @TableField("file_type")
    private Integer fileType;

    @TableField("remote_id")
    private Long remoteId;

    @TableField("remote_path")
    private String remotePath;

    /**
     * For resource tasks, this already includes the remote item's name, appended by
     * NetDiskManagerImpl. For result tasks, it is the request's local path unchanged.
     */
    @TableField("local_path")
    private String localPath;

    @TableField("state")
    private Integer state;

    @TableField("stage")
    private Integer stage;

    @TableField("total_count")
    private Integer totalCount;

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

    /**
     * A null fileClassify gives false, so such a task is handled as a resource task.
     */
    public boolean isResultTask() {
        return Objects.equals(fileClassify, Constants.FileClassify.RESULT_FILE);
    }

}
