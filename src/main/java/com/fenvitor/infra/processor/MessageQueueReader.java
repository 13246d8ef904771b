/*
 * Pulls messages from the queue in bounded batches and sends each one either to an automatic
 * result download or to a server-sent event for the current user. run fetches batches through
 * mquApi, hands each message to processMessage and acknowledges it afterwards. processMessage
 * catches everything itself, so a message is acknowledged even when its handling fails. For
 * OUTPUT_RESULT messages, a two-hour cache keyed by sub id suppresses repeats, and the mission
 * details decide whether the result is recent enough. buildDownloadRequest then turns the message,
 * mission and global config into a request, and a ScanDownloadProcessor runs the download on the
 * calling thread.
 */
package com.fenvitor.infra.processor;

import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.api.mqu.MQUApi;
import com.fenvitor.infra.api.mqu.supports.Message;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupRequest;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.utils.SseUserUtils;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.DownloadJobResultFileRequest;
import com.fenvitor.web.controller.model.DownloadRule;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.service.IDownloadTaskService;
import com.fenvitor.web.service.ISystemService;
import com.fenvitor.web.util.PathRuleUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.Resource;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Component
public class MessageQueueReader implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(MessageQueueReader.class);

    @Resource
    private MQUApi mquApi;
    @Resource
    private IDownloadManager iDownloadManager;
    @Resource
    private ISystemService iSystemService;
    @Resource
    private IDownloadTaskService iDownloadTaskService;

    /**
     * Holds the sub ids that have already been started. An entry expires two hours after it is
     * written, so a repeat within that window is skipped and a later one is handled again. The
     * cache lives only in this bean instance.
     */
    private final Cache<Long, Boolean> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(2, TimeUnit.HOURS)
            .build();

    @Override
    public void run() {
        log.info("MessageQueueReader start");
        try {
            // Runs at most ten batches per call. A null or empty batch returns at once, which
            // skips the end log below. A batch of fewer than 50 messages means the queue is
            // drained: batches of 50, 50 and 12 give three queries, and ten full batches stop
            // after the tenth even if more remain.
            for (int i = 0; i < 10; i++) {//避免一直拉取
                log.info("MessageQueueReader queryMessages");
                List<Message> messages = mquApi.queryMessages();
                if (messages == null || messages.isEmpty()) {
                    return;
                }
                for (Message message : messages) {
                    // If ack throws, control leaves the loop for the catch below, and the rest of
                    // the batch is not acknowledged in this run.
                    processMessage(message);
                    //确认消费
                    mquApi.ack(message.getId());
                }
                if (messages.size() < 50) {
                    break;
                }
            }
        } catch (Exception e) {
            log.error("MessageQueueReader error", e);
        }
        log.info("MessageQueueReader end");
    }

    void processMessage(Message message) {
        try {
            Message.JsonMessage jsonMessage = message.getMessage();
            // A null message body takes the else branch, not the download branch.
            if (jsonMessage != null && "OUTPUT_RESULT".equalsIgnoreCase(jsonMessage.getType())) {
                log.info("start download {}", jsonMessage);
                if (cache.getIfPresent(jsonMessage.getSubId()) != null) {
                    log.info("already downloaded, skip");
                    return;
                }
                // The id is recorded before any work, so a message whose later steps fail, or that
                // is skipped as too old, still counts as handled for two hours.
                cache.put(jsonMessage.getSubId(), true);

                MissionDetail missionDetail = StaticObjects.hippoApi.missionDetail(jsonMessage.getId());
                log.info("missionDetail {}", missionDetail);

               // 如果提交时间是7天前，则不自动下载
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
                // The pattern has no fraction or zone, so any other shape throws
                // DateTimeParseException, which the outer catch logs. ChronoUnit.DAYS counts whole
                // days: 7 days 23 hours gives 7 and proceeds, while 8 days gives 8 and is skipped.
                LocalDateTime submitTime = LocalDateTime.parse(missionDetail.getSubmitTime(), formatter);
                long daysDiff = ChronoUnit.DAYS.between(submitTime, LocalDateTime.now());
                if (daysDiff > 7) {
                    log.info("missionDetail submit time is too old, skip");
                    return;
                }

                ConfigResponse config = iSystemService.queryConfig();
                DownloadJobResultFileRequest request = buildDownloadRequest(jsonMessage, missionDetail, config);
                log.info("auto download request {}", request);
                // An existing task with the same job id and auto flag is reused with the new sub
                // id instead of creating a second task.
                DownloadTaskBean downloadTaskBean = iDownloadManager.findByJobIdAndAuto(jsonMessage.getId(),
                        request.getAuto());
                if (downloadTaskBean == null) {
                    downloadTaskBean = iDownloadTaskService.create(request);
                } else {
                    downloadTaskBean.setSubJobId(request.getSubId());
                    iDownloadManager.updateSubJobId(downloadTaskBean);
                }
                // The download runs synchronously here with a flag this class never clears, so it
                // finishes before the next message is processed and acknowledged.
                ScanDownloadProcessor processor = new ScanDownloadProcessor(downloadTaskBean,
                        iDownloadManager,
                        new AtomicBoolean(true));
                processor.run();
            } else {
                // Messages that are not downloads go only to the user in
                // GlobalConfig.currentUserId. With no emitter for that user, the message is
                // dropped but is still acknowledged by run.
                SseEmitter emitter = SseUserUtils.getUser(GlobalConfig.currentUserId);
                if (emitter == null) {
                    log.error("send sse message user {} not found", GlobalConfig.currentUserId);
                    return;
                }
                try {
                    emitter.send(SseEmitter.event().name("directional").data(jsonMessage));
                    log.info("send sse message {}", jsonMessage);
                } catch (IOException e) {
                    emitter.completeWithError(e);
                    log.error("send sse message error", e);
                }
            }
        } catch (Exception e) {
            log.error("process Message error", e);
        }
    }

    /**
     * Integer.valueOf on farm id, policies and software type throws NumberFormatException on
     * non-numeric text, and processMessage's catch handles it. By default the flags are auto 1 and
     * isKey 0 (save all files). A message with isKey 1 switches to isKey 1 and auto 2, which also
     * changes which existing task findByJobIdAndAuto matches.
     */
    private DownloadJobResultFileRequest buildDownloadRequest(Message.JsonMessage jsonMessage, MissionDetail missionDetail, ConfigResponse config) {
        DownloadJobResultFileRequest request = new DownloadJobResultFileRequest();
        request.setId(jsonMessage.getId());
        request.setSubId(jsonMessage.getSubId());
        request.setOrder(missionDetail.getNumber());
        request.setName(missionDetail.name());
        request.setTaskGroupName(missionDetail.getTaskName());
        request.setFarmId(Integer.valueOf(missionDetail.getFarmId()));
        request.setDuplicateFileNamePolicy(Integer.valueOf(config.getDuplicateFileNamePolicy()));
        request.setModifiedTimePolicy(Integer.valueOf(config.getModifiedTimePolicy()));
        // 1主动触发，2是关注项目自动触发
        request.setAuto(1);
        //是否保存所有文件 0 保存所有文件，1只保存关注文件
        request.setIsKey(0);
        if (jsonMessage.getIsKey() != null && jsonMessage.getIsKey() == 1) {
            request.setIsKey(1);
            request.setAuto(2);
        }
        //下载根目录取全局配置
        request.setRoot(config.getDownloadRoot());
        // With chooseDownloadPath 0, the root becomes the task group's picture path followed by
        // the string PathRuleUtil builds from the active keys of its path rule. If the group
        // lookup returns null, the global root set above stays.
        if (config.getChooseDownloadPath() == 0) {
            //动态根据taskId和软件类型获取工程组
            TaskGroupRequest taskGroupRequest = new TaskGroupRequest();
            taskGroupRequest.setTaskId(missionDetail.getTaskId());
            taskGroupRequest.setSoftwareType(Integer.valueOf(missionDetail.getSoftwareType()));
            TaskGroupResponse taskGroup = StaticObjects.xneoConsoleApi.taskGroupWithCache(taskGroupRequest);
            if (taskGroup == null) {
                log.error("auto download taskGroup is null");
            } else {
                log.info("auto download taskGroup {}", taskGroup);
                String root = taskGroup.getPicturePath();
                DownloadRule downloadRule = new DownloadRule();
                downloadRule.setPathRule(taskGroup.getPathRule());
                List<String> activeKeys = PathRuleUtil.findActiveKeys(taskGroup.getPathRule());
                if (activeKeys != null && activeKeys.size() > 0) {
                    StringBuilder ruleBuilder = PathRuleUtil.getStringBuilder(activeKeys);
                    root = new StringBuilder(root).append(ruleBuilder).toString();
                }

                request.setRoot(root);
            }
        }
        return request;
    }

    /**
     * Replaces the injected queue client; run reads this field on each call.
     */
    public void setMquApi(final MQUApi mquApi) {
        this.mquApi = mquApi;
    }
}
