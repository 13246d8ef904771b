/*
 * A software record in the software table with its name, install path and type. The id is a string
 * supplied by the caller rather than generated.
 */
package com.fenvitor.web.repository.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

@TableName("software")
@Data
public class SoftwareBean {

    @TableId(value = "id", type = IdType.INPUT)
    private String id;

    @TableField("software_name")
    private String softwareName;

    @TableField("software_path")
    private String softwarePath;

    @TableField("software_type")
    private Integer softwareType;

}
