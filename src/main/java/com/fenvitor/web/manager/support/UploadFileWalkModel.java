/*
 * Holds one local scan's state. Directories wait in dirList, and files collect in batches of up to
 * 3000 that are saved once isFillFull is true and then reset.
 */
package com.fenvitor.web.manager.support;

import com.fenvitor.web.repository.entity.UploadFileBean;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.Data;

/**
 * 扫描本地上传文件时的遍历状态：待遍历目录队列和待保存的文件批次
 */
@Data
public class UploadFileWalkModel {

    /**
     * 每批保存的文件数
     */
    private static final int BATCH_SIZE = 3000;

    private String taskId;

    private LinkedList<Path> dirList = new LinkedList<>();

    private List<UploadFileBean> list = new ArrayList<>();

    public void add(Path dir) {
        dirList.add(dir);
    }

    /**
     * 文件归属当前任务，入库时按任务选表
     */
    public void add(UploadFileBean bean) {
        // taskId must be set before files are added; otherwise the beans carry a null task id.
        bean.setTaskId(taskId);
        list.add(bean);
    }

    public boolean isFillFull() {
        return list.size() >= BATCH_SIZE;
    }

    /**
     * 只清空已保存的文件批次，目录队列保留
     */
    public void reset() {
        list = new ArrayList<>();
    }
}
