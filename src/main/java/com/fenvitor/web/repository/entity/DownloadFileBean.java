/*
 * One file of a download task, stored in download_file. The download address is kept together with
 * the time it was fetched, so isExpired can decide when to fetch it again.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@TableName("download_file")
@Data
public class DownloadFileBean {

    /**
     * 预签名下载地址按 30 分钟有效计算，过期后重新获取
     */
    public static final long URL_VALID_MILLIS = 30 * 60 * 1000L;

    /**
     * Generated by the database on insert, unlike the task tables, whose ids are supplied by the
     * caller.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    @TableField("task_id")
    private String taskId;

    /**
     * 远端文件ID
     */
    @TableField("remote_id")
    private Long remoteId;

    @TableField("job_group_id")
    private Long jobGroupId;

    @TableField("job_id")
    private Long jobId;

    @TableField("name")
    private String name;

    @TableField("path")
    private String path;

    @TableField("size")
    private Long size;

    @TableField("type")
    private Integer type;

    /**
     * 1 地址为预签名URL 2 地址为存储key
     */
    @TableField("storage")
    private Integer storage;

    /**
     * 1 已通知远端下载过
     */
    @TableField("downloaded")
    private Integer downloaded;

    @TableField("url")
    private String url;

    /**
     * 获取下载地址的时间
     */
    @TableField("url_time")
    private Long urlTime;

    @TableField("state")
    private Integer state;

    @TableField("remark")
    private String remark;

    @TableField("create_time")
    private Long createTime;

    /**
     * A missing url or urlTime counts as expired. Otherwise the age must be strictly greater than
     * 30 minutes: a url fetched 1,860,000 ms ago is expired, and one exactly 1,800,000 ms old is
     * not.
     */
    public boolean isExpired() {
        return url == null || urlTime == null || System.currentTimeMillis() - urlTime > URL_VALID_MILLIS;
    }

}
