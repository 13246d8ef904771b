/*
 * One entry of DownloadFileWalkModel's directory queue during a remote scan.
 */
package com.fenvitor.web.manager.support;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 待遍历的远程目录：id 为远程目录ID，path 为相对任务根目录的路径
 */
@Data
@AllArgsConstructor
public class Dir {

    private Long id;

    private String path;

}
