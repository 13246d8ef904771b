/*
 * One entry in a result listing: location, size, type, how it is stored, download state and owning
 * job.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class ResultFileModelBean {

    private Long id;

    private String name;

    // 相对结果根目录的路径
    private String path;

    private Long size;

    // "1" 目录，"0" 文件
    private String type;

    // 1 结果文件，2 缩略图
    private Integer resultType;

    // 1 预签名地址，2 对象 key
    private Integer storage;

    /**
     * Download state as reported by the service.
     */
    private Integer isDownload;

    /**
     * Filled when storage is the pre-signed kind.
     */
    private String preSignedUrl;

    private Long groupId;

    private Long jobId;

    // yyyy-MM-dd HH:mm:ss
    private String createTime;
}
