package com.fenvitor.infra.api.transporter.supports;

/**
 * 单个结果文件的属性，字段与列表项相同
 */
public class ResultFileAttributeBean extends ResultFileModelBean {
}
