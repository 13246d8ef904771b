/*
 * Runs the lifecycle of resolve tasks and the user actions on them. create stores one task per
 * scene and wakes the background loop in resolve(), which takes tasks one at a time. For each task
 * it creates an order and a job through hippoApi, runs ResolveUtils.resolve with environment
 * variables from the console API, saves the outcome and reports it back through
 * syncAnalysisResult. Pause, resume, cancel and delete act on the resolve service while a task is
 * in the SCAN stage, and on the upload task with the same id otherwise. submit sends the
 * user-edited model as a job and then creates that upload task.
 */
package com.fenvitor.web.manager.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.fenvitor.infra.api.hippo.supports.AnalysisResultJobRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOrderRequest;
import com.fenvitor.infra.api.hippo.supports.CreateOrderResponse;
import com.fenvitor.infra.api.hippo.supports.CreateResolveJobRequest;
import com.fenvitor.infra.api.hippo.supports.CreateResolveJobResponse;
import com.fenvitor.infra.api.hippo.supports.SubmitJobRequest;
import com.fenvitor.infra.api.hippo.supports.SubmitJobResult;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupRequest;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.Constants.TaskStage;
import com.fenvitor.infra.constant.Constants.TaskState;
import com.fenvitor.infra.constant.SoftwareType;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.resolve.ResolveTaskHolder;
import com.fenvitor.infra.resolve.ResolveUtils;
import com.fenvitor.infra.resolve.SoftwareUtils;
import com.fenvitor.infra.resolve.supports.ResolveResultModel;
import com.fenvitor.infra.utils.BlockUtils;
import com.fenvitor.infra.utils.DateTimeUtils;
import com.fenvitor.infra.utils.FileNameUtils;
import com.fenvitor.infra.utils.MessageSourceUtils;
import com.fenvitor.infra.utils.PathUtils;
import com.fenvitor.infra.utils.UploadFileUtils;
import com.fenvitor.web.controller.model.CancelResolveTaskRequest;
import com.fenvitor.web.controller.model.CancelResolveTaskResponse;
import com.fenvitor.web.controller.model.CreateResolveTaskRequest;
import com.fenvitor.web.controller.model.CreateResolveTaskResponse;
import com.fenvitor.web.controller.model.CreateUploadTaskRequest;
import com.fenvitor.web.controller.model.DeleteResolveTaskRequest;
import com.fenvitor.web.controller.model.DeleteResolveTaskResponse;
import com.fenvitor.web.controller.model.DetailResolveTaskRequest;
import com.fenvitor.web.controller.model.DetailResolveTaskResponse;
import com.fenvitor.web.controller.model.EditUploadTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskRequest;
import com.fenvitor.web.controller.model.ListResolveTaskResponse;
import com.fenvitor.web.controller.model.PauseResolveTaskRequest;
import com.fenvitor.web.controller.model.PauseResolveTaskResponse;
import com.fenvitor.web.controller.model.PriorityResolveTaskRequest;
import com.fenvitor.web.controller.model.PriorityResolveTaskResponse;
import com.fenvitor.web.controller.model.ResolveTaskModel;
import com.fenvitor.web.controller.model.ResumeResolveTaskRequest;
import com.fenvitor.web.controller.model.ResumeResolveTaskResponse;
import com.fenvitor.web.controller.model.RetryResolveTaskRequest;
import com.fenvitor.web.controller.model.RetryResolveTaskResponse;
import com.fenvitor.web.controller.model.SubmitResolveTaskRequest;
import com.fenvitor.web.controller.model.SubmitResolveTaskResponse;
import com.fenvitor.web.manager.IResolveTaskManager;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.repository.entity.ResolveTaskBean;
import com.fenvitor.web.repository.entity.SoftwareBean;
import com.fenvitor.web.repository.entity.UploadTaskBean;
import com.fenvitor.web.service.IResolveTaskService;
import com.fenvitor.web.service.ISoftwareService;
import com.fenvitor.web.service.IUploadTaskService;
import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.Resource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Bean that holds the resolve loop's wake-up monitor, so create and the resolve loop must run on
 * the same instance for the wake-up to reach the loop.
 */
@Component
public class ResolveTaskManagerImpl implements IResolveTaskManager {
    private static final Logger log = LoggerFactory.getLogger(ResolveTaskManagerImpl.class);

    @Resource
    private IResolveTaskService resolveTaskService;
    @Resource
    private IUploadManager iUploadManager;
    @Resource
    private IUploadTaskService iUploadTaskService;
    @Resource
    private ISoftwareService iSoftwareService;

    /**
     * Monitor shared by waitResolveTask and triggerResolveTask; the idle resolve loop waits on it
     * and create notifies it, so a new task starts without waiting out the two-minute timeout.
     */
    private Object lock = new Object();

    @Override
    public CreateResolveTaskResponse create(CreateResolveTaskRequest request) {
        // Stores one task per scene and triggers the loop once after all are stored; an empty list
        // stores nothing but still wakes the loop, and a null list throws NullPointerException
        // before anything is stored.
        List<String> scenes = request.getScenes();
        for (String scene : scenes) {
            resolveTaskService.create(request, scene);
        }
        triggerResolveTask();
        return new CreateResolveTaskResponse();
    }

    @Override
    public void resumeWorkSpace() {
        resolveTaskService.resumeWorkSpace();
    }

    /**
     * Endless worker loop that never returns; each round takes at most one task from
     * findOneForResolve and sleeps on the lock when none is waiting.
     */
    @Override
    public void resolve() {
        //noinspection InfiniteLoopStatement
        for (; ; ) {
            // Declared outside the try so the catch block can mark the task that threw as failed.
            // It starts each round as null, so an exception thrown by findOneForResolve itself
            // fails no task.
            ResolveTaskBean task = null;
            try {
                task = resolveTaskService.findOneForResolve();
                if (task == null) {
                    waitResolveTask();
                    continue;
                }
                resolve(task);
            } catch (Exception e) {
                // The sleep happens before the task is marked failed, so a failing task stays in
                // its prior state for a minute and the loop cannot spin on repeated errors.
                log.error("resolve task error, sleep 1 min", e);
                //noinspection BusyWait
                BlockUtils.sleep(60 * 1000L);
                if (task != null) {
                    // The direct-export prefix makes resolveMessage report "EX:" plus the
                    // exception text as is, instead of looking it up or parsing it.
                    task.setResolveMsg(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode() + "EX:" + e.getMessage());
                    resolveFailure(task);
                }
            }
        }
    }

    /**
     * Runs one task through four phases: order, job, install-path lookup and the resolver itself.
     * Each early return comes after the failure has already been saved and reported, so callers
     * only need to call it once.
     */
    void resolve(final ResolveTaskBean task) {
        String taskId = task.getId();
        log.info("start resolve task [{}]", taskId);
        // The start time is set only on the in-memory bean; it reaches syncAnalysisResult as both
        // load and analysis start time.
        task.setResolveStartTime(System.currentTimeMillis());

        // create order
        if (!createOrder(task)) {
            return;
        }
        // create resolve job
        if (!createResolveJob(task)) {
            return;
        }

        // A local install path that is null or missing on disk falls back to the path stored for
        // the trimmed software name; a missing record or a blank path fails the task.
        Path softwareInstallPath = SoftwareUtils.installPath(task.getSoftwareName());

        // local not found , query from db
        if (softwareInstallPath == null || !Files.exists(softwareInstallPath)) {
            SoftwareBean softwareBean = iSoftwareService.findBySoftwareName(task.getSoftwareName().trim());
            if (softwareBean == null || StringUtils.isBlank(softwareBean.getSoftwarePath())) {
                task.setResolveMsg(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode() + "无法获取软件安装目录");
                resolveFailure(task);
                return;
            }
            softwareInstallPath = Path.of(softwareBean.getSoftwarePath());
        }
        log.info("start resolve task [{}] software [{}] softwareInstallPath [{}]", taskId, task.getSoftwareName(), softwareInstallPath);

        // set GPU/CPU env var
        TaskGroupRequest request = new TaskGroupRequest();
        request.setTaskId(task.getTaskId());
        request.setSoftwareType(task.getSoftwareType());
        // A null task group means no environment can be built, so the task fails with a result
        // code instead of a direct message.
        TaskGroupResponse taskGroup = StaticObjects.xneoConsoleApi.taskGroupWithCache(request);
        if (taskGroup == null) {
            task.setResolveMsg(ResultCodeEnum.RESOLVE_FAIL_QUERY_JOB_TASK.stringCode());
            resolveFailure(task);
            return;
        }
        Map<String, String> environment = taskGroup.environment();
        // Objects.equals treats a null gpu flag like any value other than 1, so gpu null or 0
        // gives "startCpu" and only 1 gives "startGpu".
        environment.put("MachineType", Objects.equals(task.getGpu(), 1) ? "startGpu" : "startCpu");
        environment.put("xneo_Plugins", task.formatPlugins());
        environment.put("xneo_Machine", task.getResourceName());
        // Forwarded only when this process itself has the variable set; otherwise the key is left
        // out of the map.
        String c4DPluginsDir = System.getenv("C4D_PLUGINS_DIR");
        if (c4DPluginsDir != null) {
            environment.put("C4D_PLUGINS_DIR", c4DPluginsDir);
        }
        // D5 tasks also get a version derived from the lower-cased software name, and AE tasks get
        // their configuration written before the resolver starts.
        if (Objects.equals(SoftwareType.D5, task.getSoftwareType())) { // D5Render
            environment.put("D5xrenderver", SoftwareUtils.softwareVersion(task.getSoftwareName().toLowerCase()));
        }
        if (Objects.equals(SoftwareType.AE, task.getSoftwareType())) { // AfterEffect
            SoftwareUtils.setAEConfig(task.getSoftwareName());
        }

        ResolveUtils.ResolveModel model = new ResolveUtils.ResolveModel();
        model.setId(taskId);
        model.setOrder(task.getOrderNumber());
        model.setScene(task.getScene());
        model.setSoftware(softwareInstallPath.toString());
        model.setEnvironment(environment);
        // Both branches store the result's target path and detail; the detail becomes resolveMsg,
        // which transfer and submit later parse with ResolveResultModel.
        ResolveUtils.ResolveResult result = ResolveUtils.resolve(model);
        if (result.isResult()) {
            // resolve success
            task.setState(TaskState.SUCCESS);
            task.setResolveFilePath(result.getTarget().toString());
            // update result model
            task.setResolveMsg(result.getDetail());
            resolveTaskService.finish(task);
            syncAnalysisResult(task);
        } else {
            task.setResolveFilePath(result.getTarget().toString());
            task.setResolveMsg(result.getDetail());
            resolveFailure(task);
        }
        log.info("end resolve task [{}]", taskId);
    }

    /**
     * Shared failure path: every failure sets FAILURE, persists through finish and then reports,
     * so the remote side always learns of it.
     */
    void resolveFailure(final ResolveTaskBean task) {
        task.setState(TaskState.FAILURE);
        resolveTaskService.finish(task);
        syncAnalysisResult(task);
    }

    /**
     * Maps the local outcome to the remote state code. FAILURE gives 5; SUCCESS gives 3 when the
     * message decodes to blank text and 4 otherwise. Any other state leaves the request's state
     * unset.
     */
    void syncAnalysisResult(final ResolveTaskBean task) {
        AnalysisResultJobRequest req = new AnalysisResultJobRequest();
        req.setContent(resolveMessage(task.getResolveMsg()));
        if (Objects.equals(task.getState(), TaskState.FAILURE)) {
            req.setState(5); // fail
        } else if (Objects.equals(task.getState(), TaskState.SUCCESS)) {
            if (StringUtils.isBlank(req.getContent())) {
                req.setState(3);
            } else {
                req.setState(4); // success
            }
        }
        req.setType(0);
        // The job id is null when the failure happened in createOrder or createResolveJob before a
        // job existed, so the report then carries no id.
        req.setId(task.getJobId());
        req.setEndAnalysisTime(DateTimeUtils.currDateTime19());
        // Load start and analysis start both use resolveStartTime, and the end is the time of
        // reporting.
        req.setStartLoadTime(DateTimeUtils.timestampFormat19(task.getResolveStartTime()));
        req.setStartAnalysisTime(req.getStartLoadTime());
        StaticObjects.hippoApi.analysisResult(req);
    }

    /**
     * Turns a stored resolveMsg into display text in a fixed order. A null message gives "". A
     * direct-export prefix is stripped, and a message starting with "E" is looked up in the
     * message source. Any other text is parsed as a ResolveResultModel, joining each msg entry's
     * "cn" value with commas, e.g. entries with cn "A" and "B" give "A,B".
     */
    String resolveMessage(String resolveMsg) {
        if (resolveMsg == null) {
            return "";
        }
        // Checked first, so prefixed messages are never looked up or parsed even if the remaining
        // text starts with "E".
        if (resolveMsg.startsWith(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode())) {
            return resolveMsg.substring(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode().length());
        }
        if (resolveMsg.startsWith("E")) { // 错误码，按消息资源翻译
            return MessageSourceUtils.getMessage(resolveMsg);
        }
        ResolveResultModel model = ResolveResultModel.parse(resolveMsg);
        return model.getMsg().stream().map(m -> m.get("cn").toString()).collect(Collectors.joining(","));
    }

    /**
     * Skips the call when orderId is already set. On success it copies order id, number and farm
     * id onto the task and persists them. On failure it records the remote message and fails the
     * task. The returned flag is the response code compared with 0, not isResult.
     */
    boolean createOrder(final ResolveTaskBean task) {
        if (task.getOrderId() != null) {
            return true;
        }
        String taskId = task.getId();
        log.info("resolve task [{}] start create order", taskId);
        CreateOrderRequest request = new CreateOrderRequest();
        request.setResourceId(task.getResourceId());
        CreateOrderResponse order = StaticObjects.hippoApi.createOrder(request);
        if (order.isResult()) {
            task.setOrderId(order.getOrderId());
            task.setOrderNumber(order.getNumber());
            task.setFarmId(order.getFarmId());
            resolveTaskService.createOrderSuccess(task);
        } else {
            task.setResolveMsg(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode() + order.getMessage());
            resolveFailure(task);
        }
        log.info("resolve task [{}] end create order", taskId);
        return Objects.equals(order.getCode(), 0);
    }

    /**
     * Needs the orderId set by createOrder, so it must run after it; it skips when jobId already
     * exists. Only the scene's file name is sent, not its full path. Returns isResult, and on
     * failure the task has already been finished as FAILURE.
     */
    boolean createResolveJob(final ResolveTaskBean task) {
        if (task.getJobId() != null) {
            return true;
        }
        String taskId = task.getId();
        log.info("resolve task [{}] start create ResolveJob", taskId);
        CreateResolveJobRequest request = new CreateResolveJobRequest();
        request.setOrderId(task.getOrderId());
        request.setTaskId(task.getTaskId());
        request.setTaskName(task.getTaskName());
        request.setScenePath(FileNameUtils.fileName(task.getScene()));
        request.setSoftwareType(task.getSoftwareType());
        CreateResolveJobResponse result = StaticObjects.hippoApi.createResolveJob(request);
        if (result.isResult()) {
            // The group id saved here becomes the id of the submit request built by the submit
            // helper.
            task.setJobId(result.getId());
            task.setGroupId(result.getGroupId());
            resolveTaskService.createResolveJobSuccess(task);
        } else {
            task.setResolveMsg(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode() + result.getMessage());
            resolveFailure(task);
        }
        log.info("resolve task [{}] end create ResolveJob", taskId);
        return result.isResult();
    }

    /**
     * Returns after a notify or after 120000 ms, whichever comes first; an interrupt is swallowed,
     * and the caller simply polls again, so spurious wake-ups do no harm.
     */
    void waitResolveTask() {
        synchronized (lock) {
            try {
                lock.wait(2 * 60 * 1000L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * notifyAll wakes every thread waiting in waitResolveTask; if none is waiting, the signal is
     * lost, and the waiting side relies on its timeout and re-poll.
     */
    void triggerResolveTask() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Only SCAN-stage tasks are retried; for any other stage the call returns an empty response
     * and does nothing. The task must exist, as its stage is read without a null check.
     */
    @Override
    public RetryResolveTaskResponse retry(RetryResolveTaskRequest request) {
        ResolveTaskBean taskBean = resolveTaskService.findById(request.getId());
        if (Objects.equals(taskBean.getStage(), TaskStage.SCAN)) {
            resolveTaskService.retry(request.getId());
        }
        return new RetryResolveTaskResponse();
    }

    /**
     * In SCAN the task is marked paused and its running resolution is stopped through
     * ResolveTaskHolder. Otherwise the upload task with the same id is paused, but only when
     * pauseAble allows it.
     */
    @Override
    public PauseResolveTaskResponse pause(PauseResolveTaskRequest request) {
        String id = request.getId();
        ResolveTaskBean taskBean = resolveTaskService.findById(id);
        if (Objects.equals(taskBean.getStage(), TaskStage.SCAN)) {
            resolveTaskService.pause(id);
            ResolveTaskHolder.stop(id);
        } else if (taskBean.pauseAble()) {
            // 暂停提交队列
            EditUploadTaskRequest req = new EditUploadTaskRequest();
            // The upload task shares the resolve task's id because submit creates it with
            // req.setId(taskId).
            req.setIds(Arrays.asList(id));
            iUploadManager.pause(req);
        }
        return new PauseResolveTaskResponse();
    }

    /**
     * Mirrors pause: SCAN tasks are resumed in the service, and later-stage tasks resume their
     * upload only when resumeAble allows it.
     */
    @Override
    public ResumeResolveTaskResponse resume(ResumeResolveTaskRequest request) {
        String id = request.getId();
        ResolveTaskBean taskBean = resolveTaskService.findById(id);
        if (Objects.equals(taskBean.getStage(), TaskStage.SCAN)) {
            resolveTaskService.resume(id);
        } else if (taskBean.resumeAble()) {
            // 恢复提交队列
            EditUploadTaskRequest req = new EditUploadTaskRequest();
            req.setIds(Arrays.asList(id));
            iUploadManager.resume(req);
        }
        return new ResumeResolveTaskResponse();
    }

    /**
     * Unlike pause and resume, any stage other than SCAN goes to the upload manager's cancel
     * without an ability check.
     */
    @Override
    public CancelResolveTaskResponse cancel(CancelResolveTaskRequest request) {
        String id = request.getId();
        ResolveTaskBean taskBean = resolveTaskService.findById(id);
        if (Objects.equals(taskBean.getStage(), TaskStage.SCAN)) {
            resolveTaskService.cancel(id);
            ResolveTaskHolder.stop(id);
        } else {
            // 取消提交队列
            EditUploadTaskRequest req = new EditUploadTaskRequest();
            req.setIds(Arrays.asList(id));
            iUploadManager.cancel(req);
        }
        return new CancelResolveTaskResponse();
    }

    /**
     * The row is deleted and any running resolution is stopped before the lookup. The upload task
     * is removed only if findById still returns the record and it is in the ING stage.
     */
    @Override
    public DeleteResolveTaskResponse delete(DeleteResolveTaskRequest request) {
        String id = request.getId();
        resolveTaskService.delete(id);
        ResolveTaskHolder.stop(id);
        ResolveTaskBean taskBean = resolveTaskService.findById(request.getId());
        if (taskBean != null && Objects.equals(taskBean.getStage(), TaskStage.ING)) {
            EditUploadTaskRequest req = new EditUploadTaskRequest();
            req.setIds(Arrays.asList(request.getId()));
            iUploadManager.delete(req);
        }
        return new DeleteResolveTaskResponse();
    }

    @Override
    public PriorityResolveTaskResponse priority(PriorityResolveTaskRequest request) {
        resolveTaskService.priority(request);
        return new PriorityResolveTaskResponse();
    }

    @Override
    public DetailResolveTaskResponse detail(DetailResolveTaskRequest request) {
        ResolveTaskBean taskBean = resolveTaskService.findById(request.getId());
        return transfer(taskBean);
    }

    /**
     * A null bean yields an empty response. For the ING stage the counts and state come from the
     * upload task with the same id, overriding the resolve state. Other stages expose resolveMsg
     * parsed as a model.
     */
    DetailResolveTaskResponse transfer(ResolveTaskBean taskBean) {
        DetailResolveTaskResponse response = new DetailResolveTaskResponse();
        if (taskBean != null) {
            response.setId(taskBean.getId());
            response.setOrderNumber(taskBean.getOrderNumber());
            response.setOrderId(taskBean.getOrderId());
            response.setJobId(taskBean.getJobId());
            response.setGroupId(taskBean.getGroupId());
            response.setFarmId(taskBean.getFarmId());
            response.setCreateTime(DateTimeUtils.timestampFormat23(taskBean.getCreateTime()));
            response.setResolveStartTime(DateTimeUtils.timestampFormat23(taskBean.getResolveStartTime()));
            response.setResolveEndTime(DateTimeUtils.timestampFormat23(taskBean.getResolveEndTime()));
            response.setPriority(taskBean.getPriority());
            response.setStage(taskBean.getStage());
            response.setState(taskBean.getState());
            response.setPlugins(taskBean.getPlugins());
            response.setGpu(taskBean.getGpu());
            response.setResourceId(taskBean.getResourceId());
            response.setResourceName(taskBean.getResourceName());
            response.setScene(taskBean.getScene());
            response.setSoftwareName(taskBean.getSoftwareName());
            response.setSoftwareId(taskBean.getSoftwareId());
            response.setSoftwareType(taskBean.getSoftwareType());
            response.setTaskId(taskBean.getTaskId());
            response.setTaskName(taskBean.getTaskName());

            response.setResolveMsg(taskBean.getResolveMsg());
            if (Objects.equals(TaskStage.ING, response.getStage())) {
                // 解析阶段都成功了
                UploadTaskBean uploadTaskBean = iUploadTaskService.findById(taskBean.getId());
                if (uploadTaskBean != null) {
                    response.setTotalCount(uploadTaskBean.getTotalCount());
                    response.setCount(uploadTaskBean.getCount());
                    response.setState(uploadTaskBean.getState());
                }
            } else {
                response.setModel(ResolveResultModel.parse(taskBean.getResolveMsg()));
            }
        }

        return response;
    }

    @Override
    public ListResolveTaskResponse list(ListResolveTaskRequest request) {
        IPage<ResolveTaskBean> page = resolveTaskService.pageList(request);
        return transfer(page, request);
    }

    /**
     * Page number and size are echoed from the request; total and page count come from the query
     * result.
     */
    private ListResolveTaskResponse transfer(IPage<ResolveTaskBean> page, ListResolveTaskRequest request) {
        ListResolveTaskResponse response = new ListResolveTaskResponse();
        response.setPage(request.getPage());
        response.setPageSize(request.getPageSize());
        response.setTotal(page.getTotal());
        response.setTotalPage(page.getPages());
        response.setLists(page.getRecords().stream().map(this::transferToModel).collect(Collectors.toList()));
        return response;
    }

    /**
     * Same mapping as the detail view minus plugins, message and parsed model; ING rows cost one
     * upload-task lookup each.
     */
    ResolveTaskModel transferToModel(ResolveTaskBean taskBean) {
        ResolveTaskModel model = new ResolveTaskModel();
        model.setId(taskBean.getId());
        model.setOrderNumber(taskBean.getOrderNumber());
        model.setOrderId(taskBean.getOrderId());
        model.setJobId(taskBean.getJobId());
        model.setGroupId(taskBean.getGroupId());
        model.setFarmId(taskBean.getFarmId());
        model.setCreateTime(DateTimeUtils.timestampFormat23(taskBean.getCreateTime()));
        model.setResolveStartTime(DateTimeUtils.timestampFormat23(taskBean.getResolveStartTime()));
        model.setResolveEndTime(DateTimeUtils.timestampFormat23(taskBean.getResolveEndTime()));
        model.setPriority(taskBean.getPriority());
        model.setStage(taskBean.getStage());
        model.setState(taskBean.getState());
        model.setGpu(taskBean.getGpu());
        model.setResourceId(taskBean.getResourceId());
        model.setResourceName(taskBean.getResourceName());
        model.setScene(taskBean.getScene());
        model.setSoftwareName(taskBean.getSoftwareName());
        model.setSoftwareId(taskBean.getSoftwareId());
        model.setSoftwareType(taskBean.getSoftwareType());
        model.setTaskId(taskBean.getTaskId());
        model.setTaskName(taskBean.getTaskName());
        if (Objects.equals(TaskStage.ING, model.getStage())) {
            // 解析阶段都成功了
            UploadTaskBean uploadTaskBean = iUploadTaskService.findById(taskBean.getId());
            if (uploadTaskBean != null) {
                model.setTotalCount(uploadTaskBean.getTotalCount());
                model.setCount(uploadTaskBean.getCount());
                model.setState(uploadTaskBean.getState());
            }
        }
        return model;
    }

    /**
     * Validates the task, merges the edited model, submits the job and then creates the upload
     * task. submitSuccess runs last, so a failure in writing the file list or creating the upload
     * leaves the task unmarked.
     */
    @Override
    public SubmitResolveTaskResponse submit(SubmitResolveTaskRequest request) {
        try {
            String taskId = request.getId();
            ResolveTaskBean taskBean = resolveTaskService.findById(taskId);
            if (taskBean == null) {
                log.info("submit resolve task [{}] failure, not found", taskId);
                throw new BusinessException(ResultCodeEnum.SUBMIT_FAIL_TASK_NOT_FOUND, taskId);
            }
            // 检查
            Integer softwareType = taskBean.getSoftwareType();
            // The stored resolve result supplies the file list, while its model is replaced
            // wholesale by the one the user edited.
            ResolveResultModel resolveResultModel = ResolveResultModel.parse(taskBean.getResolveMsg());
            resolveResultModel.setModel(request.getModel());

            Map<String, Object> model = resolveResultModel.getModel();
            // 出图格式为空时补默认值
            if (Objects.equals(SoftwareType.MAX, softwareType)) {
                checkOutputExt(model);
                checkGZ();
            } else if (Objects.equals(SoftwareType.C4D, softwareType)) {
                checkOutputExt(model);
                if (!checkRenderer(model, taskBean.getPlugins())) {
                    throw new BusinessException(ResultCodeEnum.SUBMIT_FAIL_RENDERER);
                }
            } else if (Objects.equals(SoftwareType.VRAY, softwareType)) {
                checkOutputExt(model);
            }

            // A rejected submission becomes a business error carrying the remote message before
            // any local file is written.
            SubmitJobResult submitResult = submit(request, taskBean, resolveResultModel);
            if (!submitResult.isResult()) {
                throw new BusinessException(ResultCodeEnum.SUBMIT_FAIL_SUBMIT, submitResult.getMessage());
            }

            CreateUploadTaskRequest req = new CreateUploadTaskRequest();
            req.setUser(GlobalConfig.currentUserId);
            req.setId(taskId);
            req.setName(taskBean.getOrderNumber());
            req.setFarm(taskBean.getFarmId());
            // The list file is keyed by order number and rewritten from scratch. Upload mode 0
            // writes one line per resolved file; any other mode writes only the scene path.
            Path path = PathUtils.resolveFiles(taskBean.getOrderNumber());
            if (Objects.equals(request.getUploadMode(), 0)) {
                Files.write(path, resolveResultModel.getFiles(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            } else {
                Files.write(path, Arrays.asList(taskBean.getScene()), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING);
            }
            req.setTarget(path + ">");
            iUploadManager.create(req);
            resolveTaskService.submitSuccess(taskBean);
        } catch (BusinessException be) {
            throw be;
        } catch (Exception e) {
            log.error("submit resolve task [{}] failure", request.getId(), e);
            throw new BusinessException(ResultCodeEnum.EXCEPTION, e.getMessage());
        }
        return new SubmitResolveTaskResponse();
    }

    /**
     * 提交
     *
     * @param req                提交请求
     * @param taskBean           解析任务
     * @param resolveResultModel 解析结果
     * @return result
     */
    SubmitJobResult submit(SubmitResolveTaskRequest req, final ResolveTaskBean taskBean, ResolveResultModel resolveResultModel) {
        // Builds the job request from the task and the edited model. In upload mode 0 fileCount is
        // the number of resolved files, and in any other mode it is 1. needSplit defaults to 0
        // when absent. envVars, custom and parts are cast unchecked, so a missing key sends null.
        Map<String, Object> model = resolveResultModel.getModel();

        int fileCount = resolveResultModel.getFiles().size();

        SubmitJobRequest request = new SubmitJobRequest();
        request.setId(taskBean.getGroupId());
        request.setTaskId(taskBean.getTaskId());
        request.setTaskName(taskBean.getTaskName());
        request.setSoftware(taskBean.getSoftwareName());
        request.setSoftwareId(taskBean.getSoftwareId());
        request.setSoftwareType(taskBean.getSoftwareType());
        request.setResourceId(taskBean.getResourceId());
        request.setPlugins(taskBean.plugins());
        request.setUploadStop(req.getPauseAfterUpload());

        request.setBlockType(req.getBlockType());
        request.setBlockCount(req.getBlockCount());
        request.setMode(req.getUploadMode()); //mode 文件模式，0 单个文件模式，1 工程文件模式
        request.setKeyFramesStrategy(req.getKeyFramesStrategy());
        request.setSplit(MapUtils.getInteger(model, "needSplit", 0));
        request.setFileCount(Objects.equals(req.getUploadMode(), 0) ? fileCount : 1);
        request.setExt(MapUtils.getString(model, "ext"));

        // scenePath 去掉 windows 盘符冒号
        request.setScenePath(UploadFileUtils.pathFormatIgnoreColon(taskBean.getScene()));
        request.setName(FileNameUtils.fileName(taskBean.getScene()));

        request.setEnvVars((List) model.get("envVars"));
        request.setCustom((Map) model.get("custom"));
        request.setResultRootPath("");
        request.setModelParameters((List) model.get("parts"));
        request.setMethod(0);
        return StaticObjects.hippoApi.submitJob(request);
    }

    /**
     * Fills a blank or missing ext with the base name FileNameUtils gives for the model's
     * scenePath plus ".tga". The model map is changed in place, which is what callers rely on; the
     * return value is always true.
     */
    boolean checkOutputExt(Map<String, Object> model) {
        boolean result = true;

        String ext = MapUtils.getString(model, "ext", "");
        if (StringUtils.isBlank(ext)) {
            String scenePath = MapUtils.getString(model, "scenePath");
            String fileBaseName = FileNameUtils.baseName(scenePath);
            model.put("ext", fileBaseName + ".tga");
        }

        return result;
    }

    /**
     * Cuts at the last dot anywhere in the string, e.g. "a.b.c" gives "a.b", "scene" is returned
     * whole, and "dir.v2/file" gives "dir".
     */
    private static String getName(String path) {
        int dotIndex = path.lastIndexOf('.');
        return dotIndex == -1 ? path : path.substring(0, dotIndex);
    }

    void checkGZ() {

    }

    /**
     * A blank or missing renderer passes. Otherwise the name is lower-cased: built-in renderers
     * pass, and the listed third-party ones pass only when a plugin has that name. Any other value
     * fails, e.g. "Redshift" becomes "redshift" and needs a plugin named exactly "redshift".
     */
    boolean checkRenderer(Map<String, Object> model, String plugins) {
        boolean result = true;

        String renderer = MapUtils.getString(model, "renderer", "");
        if (StringUtils.isNotBlank(renderer)) {
            renderer = renderer.toLowerCase();
            switch (renderer) {
                case "standard":
                case "software opengl":
                case "physical":
                case "hardware opengl":
                case "cineman":
                    result = true;
                    break;
                case "redshift":
                case "octane":
                case "c4dtoa":
                case "vray":
                case "corona":
                case "thearender":
                    result = checkRendererFromPlugins(plugins, renderer);
                    break;
                default:
                    result = false;
            }
        }
        return result;
    }

    /**
     * Expects plugins as a JSON array of objects and matches each object's "name" case-sensitively
     * against the lower-cased renderer. Blank input, no match or a parse error all give false, and
     * the parse error is logged.
     */
    boolean checkRendererFromPlugins(final String plugins, String renderer) {
        try {
            if (StringUtils.isNotBlank(plugins)) {
                TypeReference<List<Map<String, Object>>> valueTypeRef = new TypeReference<>() {
                };
                List<Map<String, Object>> pluginList = StaticObjects.objectMapper.readValue(plugins, valueTypeRef);
                for (Map<String, Object> plugin : pluginList) {
                    if (Objects.equals(plugin.get("name"), renderer)) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            log.error("checkRendererFromPlugins error", e);
            return false;
        }
        return false;
    }
}
