/*
 * Stores and queries per-file upload records for upload tasks through MyBatis-Plus, in a table per
 * task named upload_file_ followed by the task id, which createTable builds and archive drops.
 * Most methods first pass the task id to RequestDataHelper under the UPLOAD_FILE logical name,
 * then build a query or update wrapper and run it. createTable, archive,
 * batchUpdateStateAndMultipartId and group make no such call. Pause, resume, retry,
 * resumeWorkspace and uploadReset move rows between queued, joined, uploading, paused and failure
 * states, each checking the row's current state first. Many state writers catch and log exceptions
 * instead of throwing, so callers cannot tell a failed write from a successful one.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.conf.LogicTableNameEnum;
import com.fenvitor.infra.conf.RequestDataHelper;
import com.fenvitor.infra.constant.Constants.UploadFileState;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.UploadFileStateUtils;
import com.fenvitor.infra.utils.UploadProgressListenerHolder;
import com.fenvitor.transport.event.ProgressModel;
import com.fenvitor.web.controller.model.UploadFileAbortRequest;
import com.fenvitor.web.controller.model.UploadFileAbortResponse;
import com.fenvitor.web.controller.model.UploadFileListRequest;
import com.fenvitor.web.controller.model.UploadFileListResponse;
import com.fenvitor.web.controller.model.UploadFileModel;
import com.fenvitor.web.controller.model.UploadFileRetryRequest;
import com.fenvitor.web.controller.model.UploadFileRetryResponse;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.repository.mapper.UploadFileMapper;
import com.fenvitor.web.service.IUploadFileService;

import jakarta.annotation.Resource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@DS("upload-file")
public class UploadFileServiceImpl extends ServiceImpl<UploadFileMapper, UploadFileBean> implements IUploadFileService {

    private static final Logger log = LoggerFactory.getLogger(UploadFileServiceImpl.class);

    /**
     * Used directly for the custom statements createTable, dropTable, insertBatchSomeColumn and
     * listForStateClassify, as well as for plain selects, deletes and updates.
     */
    @Resource
    private UploadFileMapper uploadFileMapper;

    @Override
    public void createTable(String taskId) {
        // The table name is upload_file_ plus the raw task id, so task id 42 gives upload_file_42.
        // archive drops the same name.
        String tableName = "upload_file_" + taskId;
        uploadFileMapper.createTable(tableName);
    }

    @Override
    public void batchSave(List<UploadFileBean> uploadFileBeans, boolean sort) {
        int totalSize = uploadFileBeans.size();
        if (totalSize > 0) {
            // The first bean's task id sets the request data for every batch, so the list must
            // hold rows of a single task. An empty list does nothing and logs nothing.
            String taskId = uploadFileBeans.get(0).getTaskId();
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
            log.info("Start inserting {} rows UploadFileBean for task [{}]", totalSize, taskId);
            final int BATCH_SIZE = 3000;
            // With sort set, rows are inserted largest size first. A null size makes this
            // comparator throw.
            if (sort) {
                uploadFileBeans = uploadFileBeans.stream()
                        .sorted(Comparator.comparing(UploadFileBean::getSize).reversed())
                        .collect(Collectors.toList());
            }
            int insertedCount = 0;
            // For example, 7000 beans give the batches [0,3000), [3000,6000) and [6000,7000).
            // totalSize was read before sorting, which does not change the count.
            for (int i = 0; i < totalSize; i += BATCH_SIZE) {
                int end = Math.min(i + BATCH_SIZE, totalSize);
                List<UploadFileBean> subList = uploadFileBeans.subList(i, end);
                // Each sublist is written as one multi-row insert. The summed affected rows are
                // only logged and never compared with totalSize.
                int rows = uploadFileMapper.insertBatchSomeColumn(subList);
                insertedCount += rows;
                log.info("Inserted batch from {} to {}, affected rows: {}", i, end, rows);
            }
            log.info("Finished inserting {} rows UploadFileBean for task [{}], total affected rows: {}",
                    totalSize, taskId, insertedCount);
        }
    }

    @Override
    public List<UploadFileBean> listForUpload(String taskId, Long sizeLimit, int limit) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        // Only QUEUE rows qualify, capped at sizeLimit when it is given. A null sizeLimit puts no
        // upper bound on size.
        queryWrapper.eq("state", UploadFileState.QUEUE);
        if (sizeLimit != null) {
            queryWrapper.le("size", sizeLimit);
        }
        // Rows come largest first, and the limit is appended as SQL text, so a limit of 50 returns
        // at most 50 rows.
        queryWrapper.orderByDesc("size").last("limit " + limit);
        return uploadFileMapper.selectList(queryWrapper);
    }

    @Override
    public long countForUpload(String taskId) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        // Counts QUEUE rows. The wrapper has no task_id condition, unlike listForSync and
        // resumeWorkspace.
        queryWrapper.eq("state", UploadFileState.QUEUE);
        return this.count(queryWrapper);
    }

    @Override
    public void instantTransmissionSuccess(final String taskId, List<Integer> ids) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        // Marks the given ids SUCCESS_INSTANT in one statement without checking their current
        // state. Errors propagate to the caller.
        updateWrapper.set("state", UploadFileState.SUCCESS_INSTANT)
                .in("id", ids);
        this.update(updateWrapper);
    }

    @Override
    public void batchUpdateState(final String taskId, List<Integer> ids, Integer state) {
        // Failures never reach the caller. A message containing missing database logs a warning
        // without a stack trace, and anything else logs at info level with the trace.
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper.set("state", state)
                    .in("id", ids);
            this.update(updateWrapper);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.contains("missing database")) {
                log.warn("update Upload File Bean error：missing database");
            } else {
                log.info("batch update upload file state error", e);
            }
        }
    }

    @Override
    public void deleteByTaskId(String taskId) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        // Removes the task's rows but keeps the table. archive drops the table itself.
        queryWrapper.eq("task_id", taskId);
        int count = uploadFileMapper.delete(queryWrapper);
        if (count > 0) {
            log.info("delete {} rows UploadFileBean for task [{}]", count, taskId);
        }
    }


    @Override
    public void updateState(UploadFileBean uploadFileBean) {
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, uploadFileBean.getTaskId());
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            // Writes only state, matched by id, and ignores the bean's other fields. Exceptions
            // are handled as in batchUpdateState, except that other errors are logged at error
            // level.
            updateWrapper
                    .set("state", uploadFileBean.getState())
                    .eq("id", uploadFileBean.getId());
            this.update(updateWrapper);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.contains("missing database")) {
                log.warn("update Upload File Bean error：missing database");
            } else {
                log.error("update Upload File Bean error", e);
            }
        }
    }

    @Override
    public void updateStateAndRemark(UploadFileBean uploadFileBean) {
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, uploadFileBean.getTaskId());
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            // A null remark is stored as an empty string, so the column never becomes null through
            // this path.
            updateWrapper
                    .set("state", uploadFileBean.getState())
                    .set("remark", uploadFileBean.getRemark() == null ? "" : uploadFileBean.getRemark())
                    .eq("id", uploadFileBean.getId());
            this.update(updateWrapper);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.contains("missing database")) {
                log.warn("update Upload File Bean error：missing database");
            } else {
                log.error("update Upload File Bean error", e);
            }
        }
    }

    @Override
    public void updateStateAndMultipartId(UploadFileBean uploadFileBean) {
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, uploadFileBean.getTaskId());
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            // Writes state and multipart_id in a single update. multipart_id is set even when the
            // bean holds null.
            updateWrapper
                    .set("state", uploadFileBean.getState())
                    .set("multipart_id", uploadFileBean.getMultipartId())
                    .eq("id", uploadFileBean.getId());
            this.update(updateWrapper);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.contains("missing database")) {
                log.warn("update Upload File Bean error：missing database");
            } else {
                log.error("update Upload File Bean error", e);
            }
        }
    }

    /**
     * Every updateById runs in one transaction, so a runtime exception rolls back the whole list.
     * The method makes no RequestDataHelper call of its own.
     */
    @Transactional
    @Override
    public void batchUpdateStateAndMultipartId(List<UploadFileBean> beans) {
        for (UploadFileBean bean : beans) {
            uploadFileMapper.updateById(bean);
        }
    }

    @Override
    public List<UploadFileBean> listForSync(String taskId) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        // Returns at most 1000 SYNC rows of the task, lowest id first, so repeated calls see rows
        // in a stable order until their state changes.
        queryWrapper.eq("task_id", taskId)
                .eq("state", UploadFileState.SYNC)
                .orderByAsc("id")
                .last("limit 1000");
        return this.list(queryWrapper);
    }

    @Override
    public List<FileStateClassify> listForStateClassify(String taskId) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
        // Grouping is done by the mapper's own statement; this method only sets the request data
        // and delegates.
        return this.uploadFileMapper.listForStateClassify(taskId);
    }

    @Override
    public boolean resumeWorkspace(String taskId) {
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            // Joined, uploading and failed rows go back to QUEUE with their remark cleared.
            // Paused, syncing and successful rows are left unchanged.
            updateWrapper.set("state", UploadFileState.QUEUE)
                    .set("remark", "")
                    .eq("task_id", taskId)
                    .in("state", UploadFileState.JOIN_QUEUE, UploadFileState.UPLOADING, UploadFileState.FAILURE_UNKNOWN,
                            UploadFileState.FAILURE_NOT_FOUND, UploadFileState.FAILURE_CALC_HASH, UploadFileState.FAILURE_REMOTE_SYNC);
            boolean resume = update(updateWrapper);
            // update returns false when no row matched, but the task still counts as resumable if
            // QUEUE rows exist. If every row is already QUEUE, nothing is updated but count > 0,
            // so the result is true. If every row is SUCCESS, count is 0, so the result is false.
            if (!resume) {
                QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
                queryWrapper.eq("task_id", taskId)
                        .eq("state", UploadFileState.QUEUE);
                long count = this.count(queryWrapper);
                resume = count > 0;
                log.info("resume Upload file count [{}] [{}] result:[{}]", count, taskId, resume);
            }
            return resume;
        } catch (Exception e) {
            // Any error makes the method return false.
            log.error("resume [{}] Upload file error {}", taskId, e);
            return false;
        }
    }

    @Override
    public void uploadReset(String taskId) {
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            // Only JOIN_QUEUE rows go back to QUEUE, unlike resumeWorkspace, which also resets
            // uploading and failed rows.
            updateWrapper.set("state", UploadFileState.QUEUE)
                    .set("remark", "")
                    .eq("task_id", taskId)
                    .eq("state", UploadFileState.JOIN_QUEUE);
            int count = uploadFileMapper.update(updateWrapper);
            log.info("uploadReset [{}] Upload file count {}", taskId, count);
        } catch (Exception e) {
            log.error("uploadReset [{}] Upload file error {}", taskId, e);
        }
    }

    @Override
    public UploadFileListResponse list(UploadFileListRequest request, final List<String> pausedIds) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, request.getTaskId());
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        // Finished rows are excluded. Ordering by state and then by size descending, with a limit
        // of 30, decides which 30 rows the view shows.
        queryWrapper.notIn("state", UploadFileState.SUCCESS, UploadFileState.SUCCESS_INSTANT)
                .orderByAsc("state")
                .orderByDesc("size")
                .last("limit 30");
        List<UploadFileBean> list;
        try {
            list = uploadFileMapper.selectList(queryWrapper);
        } catch (UncategorizedSQLException e) {
            String message = e.getMessage();
            if (message != null && message.contains("missing database")) {
                log.warn("find upload file list error：missing database");
            } else {
                log.warn("find upload file list error：{}", message);
            }
            list = new ArrayList<>();
        }
        List<UploadFileModel> uploadFileModels = new ArrayList<>();
        for (UploadFileBean uploadFileBean : list) {
            UploadFileModel uploadFileModel = new UploadFileModel();
            // Spring copyProperties skips properties whose types are not assignable, so the
            // Integer id cannot reach the String id and is set by hand. path reaches filePath only
            // through the explicit setter below.
            uploadFileModel.setId(uploadFileBean.getId().toString());
            BeanUtils.copyProperties(uploadFileBean, uploadFileModel);
            uploadFileModel.setFilePath(uploadFileBean.getPath());
            // A running file is shown as UPLOADING. The change is made on the in-memory bean only,
            // is never saved, and also selects the state text below.
            if (UploadFileStateUtils.isRunning(uploadFileBean)) {
                uploadFileBean.setState(UploadFileState.UPLOADING);
            }
            // Display codes: queued or joined rows give 300 and uploading rows give 301, and
            // either becomes 302 when the row's task id is in pausedIds. SYNC gives 307, PAUSED
            // gives 302 and any other state gives 303. For example, an UPLOADING row whose task is
            // paused shows 302. The success branch sets nothing, since the query already excludes
            // those states.
            if (Objects.equals(uploadFileBean.getState(), UploadFileState.JOIN_QUEUE) || Objects.equals(uploadFileBean.getState(), UploadFileState.QUEUE)) {
                //等待上传
                uploadFileModel.setState(pausedIds.contains(uploadFileBean.getTaskId()) ? 302 : 300);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.UPLOADING)) {
                uploadFileModel.setState(pausedIds.contains(uploadFileBean.getTaskId()) ? 302 : 301);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.SYNC)) {
                // 等待同步
                uploadFileModel.setState(307);
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.SUCCESS_INSTANT) || Objects.equals(uploadFileBean.getState(), UploadFileState.SUCCESS)) {
                // 不需要展示
            } else if (Objects.equals(uploadFileBean.getState(), UploadFileState.PAUSED)) {
                // 单个文件暂停上传
                uploadFileModel.setState(302);
            } else {
                // 上传失败
                uploadFileModel.setState(303);
            }
            // The text key is CODE_PREFIX plus the numeric state after any UPLOADING override,
            // resolved through MessageSourceUtils.
            uploadFileModel.setStateText(MessageSourceUtils.getMessage(UploadFileState.CODE_PREFIX + uploadFileBean.getState()));
            uploadFileModel.setErrorText(uploadFileBean.getRemark());
            UploadFileModel.Progress progress = new UploadFileModel.Progress();
            // Progress comes from UploadProgressListenerHolder for this bean. A failure while
            // formatting the speed shows - instead of failing the whole list.
            ProgressModel progressModel = UploadProgressListenerHolder.progress(uploadFileBean);
            progress.setProgress(progressModel.getProgress());
            progress.setProgressText(progressModel.getText());
            try {
                progress.setSpeed(UploadProgressListenerHolder.formatSpeed(progressModel.getSpeed()));
            } catch (Exception e) {
                progress.setSpeed("-");
            }
            uploadFileModel.setProgress(progress);
            uploadFileModels.add(uploadFileModel);
        }
        UploadFileListResponse response = new UploadFileListResponse();
        response.setList(uploadFileModels);
        return response;
    }

    @Override
    public UploadFileRetryResponse retry(UploadFileRetryRequest request) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, request.getTaskId());
        UploadFileRetryResponse uploadFileRetryResponse = new UploadFileRetryResponse();
        UploadFileBean uploadFileBean = this.getById(request.getId());
        // Only rows whose state code is 300 or more are retried. A missing row or a lower state
        // returns the response without setting retry or task id.
        if (uploadFileBean != null && uploadFileBean.getState() >= 300) {
            uploadFileBean.setState(UploadFileState.QUEUE);
            uploadFileBean.setRemark("");
            // The reset is saved through updateStateAndRemark, which logs and swallows its own
            // errors, so the response does not show whether that write succeeded.
            updateStateAndRemark(uploadFileBean);
            Path checkpointFilePath = PathUtils.checkpointFile(uploadFileBean);
            // File.delete returns false rather than throwing when the file is absent, and that
            // result is ignored.
            checkpointFilePath.toFile().delete();
            uploadFileRetryResponse.setRetry(true);
            uploadFileRetryResponse.setTaskId(uploadFileBean.getTaskId());
        }
        log.info("retry upload {} {}", uploadFileBean, uploadFileRetryResponse);
        return uploadFileRetryResponse;
    }

    @Override
    public void archive(String taskId) {
        String tableName = "upload_file_" + taskId;
        // Drops the per-task table named as in createTable, whereas deleteByTaskId only removes
        // rows.
        uploadFileMapper.dropTable(tableName);
    }

    @Override
    public UploadFileAbortResponse abort(UploadFileAbortRequest request, UploadTaskBean uploadTaskBean) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, request.getTaskId());
        QueryWrapper<UploadFileBean> queryWrapper = new QueryWrapper<>();
        // Loads the requested rows. Only those whose abortAble() is true are changed, and the rest
        // are kept without notice.
        queryWrapper.in("id", request.getIds());
        List<UploadFileBean> beans = uploadFileMapper.selectList(queryWrapper);
        List<Integer> ids = new ArrayList<>();
        List<String> files = new ArrayList<>();
        for (UploadFileBean bean : beans) {
            if (bean.abortAble()) {
                ids.add(bean.getId());
                files.add(bean.getPath());
            }
        }
        log.info("task [{}] abort upload {}", uploadTaskBean.getId(), ids);
        // With no abortable rows no update runs. Otherwise state becomes the literal 201 with the
        // remark abort upload. The returned response is always a new empty one.
        if (CollectionUtils.isNotEmpty(ids)) {
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            updateWrapper
                    .set("state", 201)
                    .set("remark", "abort upload")
                    .in("id", ids);
            uploadFileMapper.update(updateWrapper);
        }
        return new UploadFileAbortResponse();
    }

    /**
     * Joins the list in groups of four, separated by commas. Ten paths give three strings holding
     * 4, 4 and 2 paths, and an empty list gives an empty result.
     */
    public List<String> group(List<String> list) {
        // 定义一个列表来存放分组后的字符串
        List<String> fileGroupList = new ArrayList<>();
        // 每组的大小
        int batch = 4;
        // 元素总数
        int total = list.size();
        // 使用循环来分组并转换
        for (int i = 0; i < total; i += batch) {
            // 计算当前组的结束索引
            int toIndex = Math.min(i + batch, total);
            // 取出当前组的子列表并用逗号拼接
            String files = list.subList(i, toIndex).stream().collect(Collectors.joining(","));
            // 添加到结果列表中
            fileGroupList.add(files);
        }
        return fileGroupList;
    }

    @Override
    public void updateHash(UploadFileBean uploadFileBean) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, uploadFileBean.getTaskId());
        UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
        // Writes hash_type and hash by id. Unlike the state writers it has no try block, so errors
        // reach the caller.
        updateWrapper.set("hash_type", uploadFileBean.getHashType())
                .set("hash", uploadFileBean.getHash())
                .eq("id", uploadFileBean.getId());
        this.update(updateWrapper);
    }

    @Override
    public void pause(String taskId, Integer id) {
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            // Only QUEUE, JOIN_QUEUE or UPLOADING rows become PAUSED. A row in any other state is
            // left unchanged without notice.
            updateWrapper.set("state", UploadFileState.PAUSED)
                    .eq("id", id)
                    .in("state", UploadFileState.QUEUE, UploadFileState.JOIN_QUEUE, UploadFileState.UPLOADING);
            this.update(updateWrapper);
        } catch (Exception e) {
            log.error("pause Upload File [{}] error", id, e);
        }
    }

    @Override
    public boolean resume(String taskId, Integer id) {
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            // Paused or failed rows go to JOIN_QUEUE, not QUEUE, and the result tells whether a
            // row matched. An error also returns false.
            updateWrapper.set("state", UploadFileState.JOIN_QUEUE)
                    .eq("id", id)
                    .in("state", UploadFileState.PAUSED, UploadFileState.FAILURE_UNKNOWN, UploadFileState.FAILURE_NOT_FOUND,
                            UploadFileState.FAILURE_CALC_HASH, UploadFileState.FAILURE_REMOTE_SYNC);
            return this.update(updateWrapper);
        } catch (Exception e) {
            log.error("resume Upload File [{}] error", id, e);
            return false;
        }
    }

    @Override
    public void logicalDelete(String taskId, Integer id) {
        try {
            RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
            UpdateWrapper<UploadFileBean> updateWrapper = new UpdateWrapper<>();
            // Keeps the row and marks it with the literal state 200 and the remark logicalDelete,
            // whatever its current state.
            updateWrapper.set("state", 200)
                    .set("remark", "logicalDelete")
                    .eq("id", id);
            this.update(updateWrapper);
        } catch (Exception e) {
            log.error("logicalDelete Upload File [{}] error", id, e);
        }
    }

    @Override
    public UploadFileBean findById(String taskId, Integer id) {
        RequestDataHelper.setRequestData(LogicTableNameEnum.UPLOAD_FILE, taskId);
        // Returns null when no row has this id.
        return uploadFileMapper.selectById(id);
    }

}
