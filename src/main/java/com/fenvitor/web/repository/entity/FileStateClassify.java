/*
 * Receives each row of the per-state listForStateClassify grouping queries.
 */
package com.fenvitor.web.repository.entity;

import lombok.Data;

/**
 * 按文件状态分组统计的数量和大小
 */
@Data
public class FileStateClassify {

    private Integer state;

    private Integer totalCount;

    private Long totalSize;

}
