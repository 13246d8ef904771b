/*
 * Manages upload task rows on the "main" datasource. create is idempotent on the caller-supplied
 * id: a repeated id returns the stored row, marked IDEMPOTENT in memory. pause, resume and cancel
 * go through changeState, which only moves rows that are in one of the allowed source states and
 * reports whether any did. The two archive methods remove rows: one removes a single task, the
 * other removes a user's finished tasks older than HALF_YEAR_TIME.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.constant.Constants;
import com.fenvitor.infra.constant.Constants.UploadTaskState;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.repository.mapper.UploadTaskMapper;
import com.fenvitor.web.service.IUploadTaskService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 上传任务表 服务实现类
 * </p>
 */
@Service
@DS("main")
public class UploadTaskServiceImpl extends ServiceImpl<UploadTaskMapper, UploadTaskBean> implements IUploadTaskService {

    private static final Logger log = LoggerFactory.getLogger(UploadTaskServiceImpl.class);

    @Override
    public UploadTaskBean create(CreateUploadTaskRequest request) {
        // The id comes from the request rather than being generated, which is what lets a
        // resubmission be detected.
        UploadTaskBean exists = getById(request.getId());
        if (exists != null) {
            // 重复提交同一个任务，不再建表扫描
            log.info("upload task [{}] already exists", request.getId());
            // Callers must check for IDEMPOTENT before treating the result as a newly created
            // task. The stored row keeps its real state.
            exists.setState(UploadTaskState.IDEMPOTENT);
            return exists;
        }
        UploadTaskBean bean = new UploadTaskBean();
        bean.setId(request.getId());
        bean.setUser(request.getUser());
        bean.setName(request.getName());
        bean.setFarm(request.getFarm());
        bean.setTarget(request.getTarget());
        bean.setStage(Constants.UploadTaskStage.SCAN);
        bean.setState(UploadTaskState.QUEUE);
        bean.setPriority(0L);
        bean.setCount(0);
        bean.setTotalCount(0);
        bean.setSize(0L);
        bean.setTotalSize(0L);
        bean.setCreateTime(System.currentTimeMillis());
        save(bean);
        return bean;
    }

    @Override
    public void createFailure(String id, String message) {
        // Marks the task failed whatever state it was in.
        update(new UpdateWrapper<UploadTaskBean>()
                .set("state", UploadTaskState.FAILURE)
                .set("remark", message)
                .eq("id", id));
    }

    @Override
    public UploadTaskBean findById(String id) {
        return getById(id);
    }

    @Override
    public List<UploadTaskBean> listWithSort() {
        return list(new QueryWrapper<UploadTaskBean>().orderByDesc("priority").orderByAsc("create_time"));
    }

    @Override
    public List<UploadTaskBean> notTerminated() {
        // Paused, failed and preparing tasks all count as unfinished.
        return list(new QueryWrapper<UploadTaskBean>().notIn("state", UploadTaskState.CANCEL, UploadTaskState.SUCCESS));
    }

    @Override
    public List<UploadTaskBean> listForResume(String userId) {
        // Limited to one user. Paused and failed tasks are left out, so they are not resumed
        // automatically.
        return list(new QueryWrapper<UploadTaskBean>()
                .eq("user", userId)
                .in("state", UploadTaskState.PREPARE, UploadTaskState.QUEUE, UploadTaskState.RUNNING));
    }

    @Override
    public boolean pause(String id) {
        // PREPARE, QUEUE and RUNNING tasks can be paused; any other state makes this return false.
        return changeState(id, UploadTaskState.PAUSE, UploadTaskState.PREPARE, UploadTaskState.QUEUE, UploadTaskState.RUNNING);
    }

    @Override
    public boolean resume(String id) {
        // Failed tasks rejoin the queue the same way paused ones do.
        return changeState(id, UploadTaskState.QUEUE, UploadTaskState.PAUSE, UploadTaskState.FAILURE);
    }

    @Override
    public boolean cancel(String id) {
        // Only CANCEL and SUCCESS are missing from the source states. For example, cancelling a
        // SUCCESS task leaves it unchanged and returns false.
        return changeState(id, UploadTaskState.CANCEL, UploadTaskState.PREPARE, UploadTaskState.QUEUE,
                UploadTaskState.PAUSE, UploadTaskState.RUNNING, UploadTaskState.FAILURE);
    }

    /**
     * 只有处于 from 状态之一的任务才改为 to
     */
    boolean changeState(String id, int to, Object... from) {
        // There is no stage condition here, unlike the resolve task version. Returns true when at
        // least one row matched both the id and one of the source states.
        return update(new UpdateWrapper<UploadTaskBean>().set("state", to).eq("id", id).in("state", from));
    }

    @Override
    public void updatePriority(UploadTaskBean uploadTaskBean) {
        update(new UpdateWrapper<UploadTaskBean>()
                .set("priority", uploadTaskBean.getPriority())
                .eq("id", uploadTaskBean.getId()));
    }

    @Override
    public void archive(String id) {
        // Removes only the task row itself.
        removeById(id);
    }

    @Override
    public void archive(UploadTaskBean uploadTaskBean) {
        // Only the bean's user is used, so this clears that user's CANCEL, SUCCESS and FAILURE
        // tasks older than the cutoff, whichever task triggered it. The cutoff is the current time
        // minus HALF_YEAR_TIME.
        long before = System.currentTimeMillis() - Constants.HALF_YEAR_TIME;
        remove(new QueryWrapper<UploadTaskBean>()
                .eq("user", uploadTaskBean.getUser())
                .in("state", UploadTaskState.CANCEL, UploadTaskState.SUCCESS, UploadTaskState.FAILURE)
                .lt("create_time", before));
    }

}
