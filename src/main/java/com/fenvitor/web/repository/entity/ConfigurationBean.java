/*
 * Maps one row of the configuration table to a MyBatis-Plus entity, with Lombok's @Data generating
 * its getters, setters, equals, hashCode and toString; each field binds to the column named in its
 * annotation.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@TableName("configuration")
@Data
public class ConfigurationBean {

    /**
     * IdType.INPUT makes MyBatis-Plus use whatever id the caller sets rather than generating one,
     * so id should be filled in before an insert.
     */
    @TableId(value = "id", type = IdType.INPUT)
    private Integer id;

    @TableField("aspera")
    private Integer aspera;

    @TableField("md5")
    private Integer md5;

    @TableField("transfer_channel")
    private Integer transferChannel;

    @TableField("upload_rate_limit")
    private Integer uploadRateLimit;

    @TableField("download_rate_limit")
    private Integer downloadRateLimit;

    @TableField("small_file_thread_pool_size")
    private Integer smallFileThreadPoolSize;

    @TableField("big_file_thread_pool_size")
    private Integer bigFileThreadPoolSize;

    @TableField("download_root")
    private String downloadRoot;

    /**
     * Unlike the two pool sizes above, this and the next two pool sizes are held as String, so
     * numeric use needs parsing.
     */
    @TableField("upload_thread_pool_size")
    private String uploadThreadPoolSize;

    @TableField("upload_thread_pool_size_per_file")
    private String uploadThreadPoolSizePerFile;

    @TableField("download_thread_pool_size")
    private String downloadThreadPoolSize;

    @TableField("duplicate_file_name_policy")
    private String duplicateFileNamePolicy;

    @TableField("modified_time_policy")
    private String modifiedTimePolicy;

    @TableField("choose_download_path")
    private Integer chooseDownloadPath;

    @TableField("app_data_dir")
    private String appDataDir;

}
