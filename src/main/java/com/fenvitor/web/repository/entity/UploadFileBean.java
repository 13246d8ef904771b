/*
 * One file of an upload task, kept in that task's own table, with its size, hash, timestamps,
 * state and multipart id.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 逻辑表名 upload_file，实际表为 upload_file_{taskId}，由 RequestDataHelper 指定
 */
@TableName("upload_file")
@Data
public class UploadFileBean {

    /**
     * Auto-incremented within each per-task table, so ids repeat across tasks.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    @TableField("task_id")
    private String taskId;

    @TableField("path")
    private String path;

    @TableField("size")
    private Long size;

    @TableField("hash")
    private String hash;

    @TableField("hash_type")
    private String hashType;

    @TableField("modify_time")
    private Long modifyTime;

    @TableField("access_time")
    private Long accessTime;

    @TableField("state")
    private Integer state;

    @TableField("remark")
    private String remark;

    @TableField("multipart_id")
    private String multipartId;

    /**
     * 等待、暂停或失败的文件可以终止上传；上传中、同步中和已完成的不可以
     */
    public boolean abortAble() {
        // Compares raw codes: 101, 102, 104 and anything from 300 up return true, while 103 or 200
        // return false. state is unboxed, so a null state throws NullPointerException.
        return state == 101 || state == 102 || state == 104 || state >= 300;
    }

}
