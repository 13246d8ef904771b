/*
 * Holds one remote scan's state across batches. add fills the batch and the running totals,
 * isFillFull signals that 3000 files are waiting, and reset starts a new batch while the queue and
 * the totals carry on.
 */
package com.fenvitor.web.manager.support;

import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.Data;

/**
 * 扫描下载文件时的遍历状态：待遍历目录队列、待保存的文件批次和累计的数量与大小
 */
@Data
public class DownloadFileWalkModel {

    /**
     * 每批保存的文件数
     */
    private static final int BATCH_SIZE = 3000;

    private String taskId;

    private LinkedList<Dir> dirList = new LinkedList<>();

    private List<DownloadFileBean> list = new ArrayList<>();

    private int totalCount;

    private long totalSize;

    public void add(DownloadFileBean bean) {
        list.add(bean);
        totalCount++;
        Long size = bean.getSize();
        // A file with a null size still counts toward totalCount but adds nothing to totalSize.
        if (size != null) {
            totalSize += size;
        }
    }

    public void addDir(Long id, String path) {
        dirList.add(new Dir(id, path));
    }

    public boolean isFillFull() {
        return list.size() >= BATCH_SIZE;
    }

    /**
     * 只清空已保存的文件批次，目录队列和累计值保留
     */
    public void reset() {
        // A new list is assigned rather than clearing the old one, so any list already taken
        // through getList keeps its contents.
        list = new ArrayList<>();
    }
}
