/*
 * Stores and queries the download file rows of each task on the "main" datasource. Rows are
 * grouped by task_id, and the download queue is read in ascending id order. batchSave inserts the
 * rows and stamps when their URLs were set. The list and find methods pull queued rows, and the
 * state methods move rows between DownloadFileState values. refreshUrl replaces an expired link
 * together with its timestamp.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.constant.Constants.DownloadFileState;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.mapper.DownloadFileMapper;
import com.fenvitor.web.service.IDownloadFileService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 下载文件表 服务实现类
 * </p>
 */
@Service
@DS("main")
public class DownloadFileServiceImpl extends ServiceImpl<DownloadFileMapper, DownloadFileBean> implements IDownloadFileService {

    private static final Logger log = LoggerFactory.getLogger(DownloadFileServiceImpl.class);

    @Override
    public void batchSave(List<DownloadFileBean> beans) {
        // One timestamp is taken for the whole batch. Only beans that carry a URL get url_time;
        // the others keep whatever url_time they already had.
        long now = System.currentTimeMillis();
        for (DownloadFileBean bean : beans) {
            if (bean.getUrl() != null) {
                bean.setUrlTime(now);
            }
        }
        // saveBatch is the inherited MyBatis-Plus batched insert, and the log reports the list
        // size rather than a count returned by the database.
        saveBatch(beans);
        log.info("save {} rows DownloadFileBean", beans.size());
    }

    @Override
    public void deleteByTaskId(String taskId) {
        remove(new QueryWrapper<DownloadFileBean>().eq("task_id", taskId));
    }

    @Override
    public void archive(String taskId) {
        // Archiving a task's files is a plain delete of its rows; nothing is kept.
        deleteByTaskId(taskId);
    }

    @Override
    public List<DownloadFileBean> listForDownload(String taskId, Long minId, int limit) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // minId works as a keyset cursor. When it is null the condition is dropped and reading
        // starts at the first queued id. Otherwise only ids above it match. For example, minId 500
        // with limit 100 returns up to 100 queued rows from id 501 upward, and the caller then
        // passes the last id it received. The limit is an int concatenated into the SQL.
        queryWrapper.eq("task_id", taskId)
                .eq("state", DownloadFileState.QUEUE)
                .gt(minId != null, "id", minId)
                .orderByAsc("id")
                .last("limit " + limit);
        return list(queryWrapper);
    }

    @Override
    public DownloadFileBean findDownloadByTaskId(String taskId) {
        // Returns the queued row with the smallest id, or null when the task has none queued. The
        // limit keeps getOne to at most one row.
        return getOne(new QueryWrapper<DownloadFileBean>()
                .eq("task_id", taskId)
                .eq("state", DownloadFileState.QUEUE)
                .orderByAsc("id")
                .last("limit 1"));
    }

    @Override
    public DownloadFileBean findById(Long id) {
        return getById(id);
    }

    @Override
    public List<DownloadFileBean> downloadFiles(String taskId, boolean success) {
        QueryWrapper<DownloadFileBean> queryWrapper = new QueryWrapper<>();
        // When success is false the state condition is dropped, so every file of the task is
        // returned, in id order.
        queryWrapper.eq("task_id", taskId)
                .eq(success, "state", DownloadFileState.SUCCESS)
                .orderByAsc("id");
        return list(queryWrapper);
    }

    @Override
    public List<FileStateClassify> listForStateClassify(String taskId) {
        return baseMapper.listForStateClassify(taskId);
    }

    @Override
    public boolean resumeWorkspace(String taskId, boolean retryFailure) {
        // This needs a mutable copy because List.of is immutable and a state may be appended. Rows
        // that had joined the queue, were paused or were mid-download go back to QUEUE.
        // FAILURE_UNKNOWN rows are only included when retryFailure is set.
        List<Integer> states = new ArrayList<>(List.of(DownloadFileState.JOIN_QUEUE, DownloadFileState.PAUSED, DownloadFileState.ING));
        if (retryFailure) {
            states.add(DownloadFileState.FAILURE_UNKNOWN);
        }
        // Clears remark so old error text does not stay on requeued rows. Returns true only if at
        // least one row matched.
        return update(new UpdateWrapper<DownloadFileBean>()
                .set("state", DownloadFileState.QUEUE)
                .set("remark", "")
                .eq("task_id", taskId)
                .in("state", states));
    }

    @Override
    public void updateState(DownloadFileBean bean) {
        update(new UpdateWrapper<DownloadFileBean>()
                .set("state", bean.getState())
                .eq("id", bean.getId()));
    }

    @Override
    public void updateStateAndRemark(DownloadFileBean bean) {
        update(new UpdateWrapper<DownloadFileBean>()
                .set("state", bean.getState())
                .set("remark", bean.getRemark() == null ? "" : bean.getRemark())
                .eq("id", bean.getId()));
    }

    @Override
    public void refreshUrl(DownloadFileBean bean) {
        // The time is set on the passed bean before the write, so the caller's copy and the stored
        // row end up with the same url_time.
        bean.setUrlTime(System.currentTimeMillis());
        update(new UpdateWrapper<DownloadFileBean>()
                .set("url", bean.getUrl())
                .set("url_time", bean.getUrlTime())
                .eq("id", bean.getId()));
    }

}
