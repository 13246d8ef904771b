/*
 * Keeps the transfer client's single configuration row (id 1) and applies it to process-wide
 * runtime state. config() inserts or updates that row from a request, init() loads it (or built-in
 * defaults) at startup, and both funnel into init(ConfigurationBean), which sets global flags,
 * rate limiters, the download root, the transfer channel and the thread pool sizes. queryConfig()
 * reads the row back and rebuilds a path-rule JSON string from the {n} placeholders stored in the
 * download root. getDownloadDir() builds on queryConfig() and combines it with mission details,
 * task-group rules and any existing download task to produce a concrete download path. The
 * remaining methods stop the process and probe connectivity to each farm's manager and transporter
 * nodes.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.fenvitor.infra.api.hippo.MissionDetail;
import com.fenvitor.infra.api.manager.ManagerApi;
import com.fenvitor.infra.api.support.TransporterInformation;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.transporter.supports.NetworkAllConnectResponse;
import com.fenvitor.infra.api.transporter.supports.NetworkConnectRequest;
import com.fenvitor.infra.api.transporter.supports.NetworkConnectResponse;
import com.fenvitor.infra.api.transporter.supports.TransporterConnectBean;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupRequest;
import com.fenvitor.infra.api.xneoconsole.supports.TaskGroupResponse;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.processor.AsperaUploadProcessor;
import com.fenvitor.infra.processor.NetDiskProcessorHolder;
import com.fenvitor.infra.processor.ProcessorHolder;
import com.fenvitor.infra.utils.DownloadResultFileUtils;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.transport.event.DefaultProgressListener;
import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.ConnectRequest;
import com.fenvitor.web.controller.model.DownloadDirRequest;
import com.fenvitor.web.controller.model.DownloadDirResponse;
import com.fenvitor.web.controller.model.DownloadRule;
import com.fenvitor.web.controller.model.ExitResponse;
import com.fenvitor.web.repository.entity.ConfigurationBean;
import com.fenvitor.web.repository.entity.DownloadTaskBean;
import com.fenvitor.web.repository.mapper.ConfigurationMapper;
import com.fenvitor.web.service.IDownloadTaskService;
import com.fenvitor.web.service.ISystemService;
import com.fenvitor.web.util.PathRuleUtil;

import jakarta.annotation.Resource;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 系统配置Service
 * </p>
 */
// @DS用于指定该类下的方法使用 main 数据源
@DS("main")
@Component
public class SystemServiceImpl implements ISystemService {

    private static final Logger log = LoggerFactory.getLogger(SystemServiceImpl.class);

    /**
     * 系统配置 Mapper
     */
    @Resource
    private ConfigurationMapper configurationMapper;

    /**
     * 下载task接口
     */
    @Resource
    @Lazy
    private IDownloadTaskService iDownloadTaskService;

    /**
     * 传输节点 service
     */
    @Resource
    private TransporterApi transporterApi;

    /**
     * @return 默认系统配置Bean
     */
    ConfigurationBean defaultConfiguration() {
        // Builds an unsaved configuration used when row 1 does not exist; both init() and
        // queryConfig() fall back to it, and neither writes it to the database.
        ConfigurationBean configurationBean = new ConfigurationBean();
        configurationBean.setId(1);
        // The overseas branch turns the aspera flag on and uses 20 * 1024 * 1024 = 20,971,520 per
        // limiter; otherwise the flag is off and 100 * 1024 * 1024 = 104,857,600 is used.
        if (GlobalConfig.isOversea()) {
            configurationBean.setAspera(1);
            configurationBean.setUploadRateLimit(20 * 1024 * 1024);
            configurationBean.setDownloadRateLimit(20 * 1024 * 1024);
        } else {
            configurationBean.setAspera(0);
            configurationBean.setUploadRateLimit(100 * 1024 * 1024);
            configurationBean.setDownloadRateLimit(100 * 1024 * 1024);
        }

        configurationBean.setMd5(0);
        configurationBean.setTransferChannel(1);
        configurationBean.setSmallFileThreadPoolSize(10);
        configurationBean.setBigFileThreadPoolSize(2);
        // Takes whatever GlobalConfig.downloadRoot holds at call time, so the default follows the
        // current global value rather than a fixed path.
        configurationBean.setDownloadRoot(GlobalConfig.downloadRoot);
        // 线程池
        configurationBean.setDownloadThreadPoolSize("10");
        // Pool sizes are strings because poolSize() accepts either a plain number or an
        // "f"-prefixed number that bypasses the CPU-based cap.
        configurationBean.setUploadThreadPoolSize("12");
        configurationBean.setUploadThreadPoolSizePerFile("4");
        // 重名文件命名规则, 默认3
        configurationBean.setDuplicateFileNamePolicy("3");
        // 修改时间规则，默认1
        configurationBean.setModifiedTimePolicy("1");
        // 一键下载路径选择规则 0.任务组 1.任务
        configurationBean.setChooseDownloadPath(0);
        // 默认应用数据目录
        configurationBean.setAppDataDir(Paths.get(System.getenv("appdata"), "XneoYs").toString());
        // Id 1 matches the only key the rest of the class ever selects or updates.
        return configurationBean;
    }

    /**
     * Upserts row 1 with every field from the request, then applies it immediately, so the new
     * settings take effect without a restart.
     */
    @Override
    public void config(ConfigRequest request) {
        // 取最新的配置
        ConfigurationBean configurationBean = configurationMapper.selectById(1);
        // 如果配置为空,则新建，否则更新
        if (configurationBean == null) {
            configurationBean = new ConfigurationBean();
            configurationBean.setId(1);
            configurationBean.setAspera(request.getAsperaEnable() ? 1 : 0);
            configurationBean.setMd5(request.getMd5Enable() ? 1 : 0);
            configurationBean.setTransferChannel(request.getTransferChannel());
            configurationBean.setUploadRateLimit(request.getUploadRateLimit());
            configurationBean.setDownloadRateLimit(request.getDownloadRateLimit());
            configurationBean.setSmallFileThreadPoolSize(request.getSmallFileThreadPoolSize());
            configurationBean.setBigFileThreadPoolSize(request.getBigFileThreadPoolSize());
            // Turns readable labels in the submitted path back into {1}..{5} tokens, so the stored
            // root holds placeholders that queryConfig() and getDownloadDir() can parse.
            String downloadRoot = replaceLastConfig(request.getDownloadRoot());
            configurationBean.setDownloadRoot(downloadRoot);
            // 线程池大小去除首尾空格后保存
            configurationBean.setUploadThreadPoolSizePerFile(request.getUploadThreadPoolSizePerFile().trim());
            // poolSize() later parses these with Integer.parseInt, which throws
            // NumberFormatException on surrounding spaces such as " 8".
            configurationBean.setUploadThreadPoolSize(request.getUploadThreadPoolSize().trim());
            configurationBean.setDownloadThreadPoolSize(request.getDownloadThreadPoolSize().trim());
            configurationBean.setDuplicateFileNamePolicy(request.getDuplicateFileNamePolicy());
            configurationBean.setModifiedTimePolicy(request.getModifiedTimePolicy());
            configurationBean.setChooseDownloadPath(request.getChooseDownloadPath());
            configurationBean.setAppDataDir(request.getAppDataDir());
            // The row id is always 1, so there is only one configuration record and every read
            // uses selectById(1).
            configurationMapper.insert(configurationBean);
        } else {
            configurationBean.setAspera(request.getAsperaEnable() ? 1 : 0);
            configurationBean.setMd5(request.getMd5Enable() ? 1 : 0);
            configurationBean.setTransferChannel(request.getTransferChannel());
            configurationBean.setUploadRateLimit(request.getUploadRateLimit());
            configurationBean.setDownloadRateLimit(request.getDownloadRateLimit());
            configurationBean.setSmallFileThreadPoolSize(request.getSmallFileThreadPoolSize());
            configurationBean.setBigFileThreadPoolSize(request.getBigFileThreadPoolSize());
            // Same label-to-placeholder conversion as on insert, so both branches store the root
            // in the same form.
            String downloadRoot = replaceLastConfig(request.getDownloadRoot());
            configurationBean.setDownloadRoot(downloadRoot);
            // 线程池大小去除首尾空格后保存
            configurationBean.setUploadThreadPoolSizePerFile(request.getUploadThreadPoolSizePerFile().trim());
            configurationBean.setUploadThreadPoolSize(request.getUploadThreadPoolSize().trim());
            configurationBean.setDownloadThreadPoolSize(request.getDownloadThreadPoolSize().trim());
            configurationBean.setDuplicateFileNamePolicy(request.getDuplicateFileNamePolicy());
            configurationBean.setModifiedTimePolicy(request.getModifiedTimePolicy());
            configurationBean.setChooseDownloadPath(request.getChooseDownloadPath());
            configurationBean.setAppDataDir(request.getAppDataDir());
            configurationMapper.updateById(configurationBean);
        }
        // Runs after the write, so a failing insert or update leaves the runtime state unchanged.
        init(configurationBean);
    }

    /**
     * Replaces the last occurrence of each Chinese and English label with its placeholder: task
     * name {1}, task group name {2}, submit date {3}, order or task id {4}, file name {5}. For
     * example, "D:/out/Task group name/Task name" first becomes "D:/out/Task group name/{1}" and
     * then "D:/out/{2}/{1}". Matching is case-sensitive, and earlier repeats of a label stay as
     * literal text.
     */
    String replaceLastConfig(String downloadRoot) {
        String chineseLabel = "任务名";
        String englishLabel = "Task name";
        downloadRoot = replaceLast(downloadRoot, chineseLabel, "{1}");
        downloadRoot = replaceLast(downloadRoot, englishLabel, "{1}");
        chineseLabel = "任务组名";
        englishLabel = "Task group name";
        downloadRoot = replaceLast(downloadRoot, chineseLabel, "{2}");
        downloadRoot = replaceLast(downloadRoot, englishLabel, "{2}");
        chineseLabel = "提交日期";
        englishLabel = "Submit date";
        downloadRoot = replaceLast(downloadRoot, chineseLabel, "{3}");
        downloadRoot = replaceLast(downloadRoot, englishLabel, "{3}");
        chineseLabel = "订单号";
        englishLabel = "Task ID";
        downloadRoot = replaceLast(downloadRoot, chineseLabel, "{4}");
        downloadRoot = replaceLast(downloadRoot, englishLabel, "{4}");
        chineseLabel = "文件名";
        englishLabel = "file name";
        downloadRoot = replaceLast(downloadRoot, chineseLabel, "{5}");
        downloadRoot = replaceLast(downloadRoot, englishLabel, "{5}");
        return downloadRoot;
    }

    /**
     * Pushes one configuration into static globals shared by the transfer code; flags compare
     * against 1 with Objects.equals, so a null value means off.
     */
    void init(ConfigurationBean configurationBean) {
        // 初始化aspera上传
        boolean aspera = Objects.equals(configurationBean.getAspera(), 1);
        // Sets the aspera flag from the same Objects.equals(..., 1) test, so any value other than
        // 1 disables it.
        GlobalConfig.asperaEnabled.set(aspera);
        // 初始化上传/下载的带宽限制
        DefaultProgressListener.REQUEST_RATE_LIMITER.setRate(configurationBean.getUploadRateLimit());
        // Both limiters are static and shared, so the new rates apply to transfers already running
        // as well as new ones.
        DefaultProgressListener.RESPONSE_RATE_LIMITER.setRate(configurationBean.getDownloadRateLimit());
        // 启用md5校验
        boolean md5 = Objects.equals(configurationBean.getMd5(), 1);
        GlobalConfig.MD5Check.set(md5);
        // 默认下载地址
        if (StringUtils.isNotBlank(configurationBean.getDownloadRoot())) {
            // A blank configured root keeps the previous global value instead of clearing it.
            GlobalConfig.downloadRoot = configurationBean.getDownloadRoot();
        }
        // transferChannel 有变化时更新并清除 transporterCache
        if (null != configurationBean.getTransferChannel()
                && !Objects.equals(configurationBean.getTransferChannel(), GlobalConfig.transferChannel)) {
            // The channel changes only when the value is non-null and differs from the current
            // one; the transporter cache is cleared then so selection is redone for the new
            // channel, and an unchanged channel keeps the cache.
            GlobalConfig.transferChannel = configurationBean.getTransferChannel();
            StaticObjects.transporterSelector.clearTransporterCache();
        }
        // 普通上传的线程池容量
        // 实际CPU数量
        int max = GlobalConfig.availableProcessors;
        // 最大容量
        int maximum_downloadSize = max * 5;
        // Caps scale with CPU count; with 8 processors, downloads are capped at 40 and uploads at
        // 24.
        int maximum_uploadSize = max * 3;
        // 配置页面获取的值，数字为上传/下载线程池大小，不超过最大容量；f开头的值不受最大容量限制
        int downloadThreadPoolSize = poolSize(configurationBean.getDownloadThreadPoolSize(), maximum_downloadSize);
        // A value such as "50" is clamped to the cap, while "f50" passes through unchanged.
        int uploadThreadPoolSize = poolSize(configurationBean.getUploadThreadPoolSize(), maximum_uploadSize);
        // 调整aspera的上传线程池，阈值为上传线程
        AsperaUploadProcessor.resize(uploadThreadPoolSize);
        // 网盘模式，重置上传下载线程池大小
        if (GlobalConfig.isNetDiskMode()) {
            // 重置上传线程池大小
            NetDiskProcessorHolder.resetUploadThreadPoolSize(uploadThreadPoolSize);
            // Net-disk mode resizes the NetDiskProcessorHolder pools; the other branch applies the
            // same three steps to ProcessorHolder, so only one holder is updated per call.
            NetDiskProcessorHolder.changeUploadEngine();
            // 重置下载线程池大小
            NetDiskProcessorHolder.resetDownloadThreadPoolSize(downloadThreadPoolSize);
        } else {
            // 重置上传线程池大小
            ProcessorHolder.resetUploadThreadPoolSize(uploadThreadPoolSize);
            // In both modes the engine change follows the upload pool resize, and the download
            // pool is resized last.
            ProcessorHolder.changeUploadEngine();
            // 重置下载线程池大小
            ProcessorHolder.resetDownloadThreadPoolSize(downloadThreadPoolSize);
        }
    }

    // 配置的线程池容量
    int poolSize(String size, int max) {
        // Parses a pool size and enforces a floor of 1. With max 24: "50" gives 24, "f64" gives
        // 64, and "0", "-3" or "f0" give 1. A bare "f", an uppercase "F8" or any non-numeric text
        // throws NumberFormatException, and a null size throws NullPointerException.
        int poolSize;
        if (size.startsWith("f")) {
            poolSize = Integer.parseInt(size.substring(1));
        } else {
            poolSize = Integer.parseInt(size);
            if (poolSize > max) {
                poolSize = max;
            }
        }
        if (poolSize < 1) {
            poolSize = 1;
        }
        return poolSize;
    }

    /**
     * Startup path: applies the stored row, or the in-memory defaults when none exists, without
     * persisting those defaults.
     */
    @Override
    public void init() {
        // 从数据库中查询配置
        ConfigurationBean configurationBean = configurationMapper.selectById(1);
        // 如果数据库中没有配置，则使用默认配置
        if (configurationBean == null) {
            configurationBean = defaultConfiguration();
        }
        init(configurationBean);
    }

    @Override
    public ConfigResponse queryConfig() {
        // The response is filled from row 1 when it exists, otherwise from defaultConfiguration().
        ConfigResponse response = new ConfigResponse();
        ConfigurationBean configurationBean = configurationMapper.selectById(1);
        if (configurationBean != null) {
            response.setAsperaEnable(Objects.equals(configurationBean.getAspera(), 1));
            response.setMd5Enable(Objects.equals(configurationBean.getMd5(), 1));
            response.setTransferChannel(configurationBean.getTransferChannel());
            response.setUploadRateLimit(configurationBean.getUploadRateLimit());
            response.setDownloadRateLimit(configurationBean.getDownloadRateLimit());
            response.setSmallFileThreadPoolSize(configurationBean.getSmallFileThreadPoolSize());
            response.setBigFileThreadPoolSize(configurationBean.getBigFileThreadPoolSize());
            response.setUploadThreadPoolSize(configurationBean.getUploadThreadPoolSize());
            response.setUploadThreadPoolSizePerFile(configurationBean.getUploadThreadPoolSizePerFile());
            response.setDownloadThreadPoolSize(configurationBean.getDownloadThreadPoolSize());
            response.setDuplicateFileNamePolicy(configurationBean.getDuplicateFileNamePolicy());
            response.setModifiedTimePolicy(configurationBean.getModifiedTimePolicy());
            response.setChooseDownloadPath(configurationBean.getChooseDownloadPath());
            // The stored value "1" works as a marker: it is replaced with the app-data folder
            // under the "appdata" environment variable, and that path is written back to the row.
            if (StringUtils.equals(configurationBean.getAppDataDir(), "1")) {
                configurationBean.setAppDataDir(Paths.get(System.getenv("appdata"), "XneoYs").toString());
                configurationMapper.updateById(configurationBean);
            }
            // Adds the app-data subfolder name when missing, e.g. "D:/data" becomes "D:/data" plus
            // that folder; this adjustment is only returned, not saved.
            if (!configurationBean.getAppDataDir().endsWith("XneoYs")) {
                configurationBean.setAppDataDir(Paths.get(configurationBean.getAppDataDir(), "XneoYs").toString());
            }
            response.setAppDataDir(configurationBean.getAppDataDir());
            // 重新组装pathRule
            String downloadRoot = configurationBean.getDownloadRoot();
            // Turns the placeholders in the stored root into a JSON object of five 0/1 flags. For
            // example, "D:/out/{2}/{1}" yields ["{2}","{1}"] and then
            // {"taskName":1,"jobName":1,"submitDate":0,"orderNumber":0,"sceneName":0}. Tokens
            // other than {1}..{5} are ignored.
            List<String> list = extractPlaceholders(downloadRoot);
            // The JSON is built by string concatenation; each entry ends with a comma, which is
            // trimmed at the end.
            String pathRule = "{";
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals("{1}")) {
                    pathRule = pathRule + "\"jobName\":1" + ",";
                } else if (list.get(i).equals("{2}")) {
                    pathRule = pathRule + "\"taskName\":1" + ",";
                } else if (list.get(i).equals("{3}")) {
                    pathRule = pathRule + "\"submitDate\":1" + ",";
                } else if (list.get(i).equals("{4}")) {
                    pathRule = pathRule + "\"orderNumber\":1" + ",";
                } else if (list.get(i).equals("{5}")) {
                    pathRule = pathRule + "\"sceneName\":1" + ",";
                }
            }
            // 其他未置入的为0
            if (!pathRule.contains("jobName")) {
                // The contains checks scan the whole string built so far; they work because none
                // of the five key names contains another.
                pathRule = pathRule + "\"jobName\":0" + ",";
            }
            if (!pathRule.contains("taskName")) {
                pathRule = pathRule + "\"taskName\":0" + ",";
            }
            if (!pathRule.contains("submitDate")) {
                pathRule = pathRule + "\"submitDate\":0" + ",";
            }
            if (!pathRule.contains("orderNumber")) {
                pathRule = pathRule + "\"orderNumber\":0" + ",";
            }
            if (!pathRule.contains("sceneName")) {
                pathRule = pathRule + "\"sceneName\":0" + ",";
            }
            // All five keys are present by this point, so the string always ends with a comma,
            // which is swapped for the closing brace.
            if (pathRule.endsWith(",")) {
                pathRule = pathRule.substring(0, pathRule.length() - 1) + "}";
            }
            log.info("重新组装pathRule:{}", pathRule);
            // A fresh DownloadRule is attached before getDownloadRule() is used below, so that
            // call has an object to set the rule on.
            response.setDownloadRule(new DownloadRule());
            response.setDownloadRoot(downloadRoot);
            response.getDownloadRule().setPathRule(pathRule);
        } else {
            // 如果数据库中没有配置，则使用默认配置
            configurationBean = defaultConfiguration();
            // copyProperties copies only properties whose names and types match; the two boolean
            // flags have different names from the integer columns, so they are set by hand
            // afterwards.
            BeanUtils.copyProperties(configurationBean, response);
            response.setAsperaEnable(Objects.equals(configurationBean.getAspera(), 1));
            response.setMd5Enable(Objects.equals(configurationBean.getMd5(), 1));
            // The fallback rule enables only the job name, regardless of any placeholders in the
            // default root.
            response.getDownloadRule()
                    .setPathRule("{\"jobName\":1,\"taskName\":0,\"submitDate\":0,\"orderNumber\":0,\"sceneName\":0}");
        }
        return response;
    }

    // 提取路径中的 {数字} 占位符
    public List<String> extractPlaceholders(String path) {
        // Returns each "{digits}" token in order of appearance, duplicates included; "{12}" counts
        // as one token, while "{}" and "{a}" are not matched. A null path throws
        // NullPointerException at matcher().
        List<String> result = new ArrayList<>();
        // 正则表达式用于匹配 {数字}
        Pattern pattern = Pattern.compile("\\{\\d+}");
        Matcher matcher = pattern.matcher(path);
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result;
    }

    public String replaceLast(String text, String target, String replacement) {
        // Only the last occurrence is replaced: "a/Task name/b/Task name" becomes "a/Task
        // name/b/{1}". An empty target matches at text.length(), so the replacement is appended to
        // the end.
        int pos = text.lastIndexOf(target);
        if (pos == -1) {
            return text;
        }
        return text.substring(0, pos) + replacement + text.substring(pos + target.length());
    }

    /**
     * Resolves a job's download folder in layers. It starts from the configured root and rule,
     * switches to the task group's path and rule when chooseDownloadPath is 0, lets an existing
     * manual task's root override that, renders placeholders, and finally lets the mission's real
     * output path override everything.
     */
    @Override
    public DownloadDirResponse getDownloadDir(DownloadDirRequest request) {
        // 使用 jobId 去farmhippo查任务详情
        MissionDetail missionDetail = StaticObjects.hippoApi.missionDetail(request.getJobId());
        DownloadDirResponse response = new DownloadDirResponse();
        ConfigResponse config = this.queryConfig();
        String root = config.getDownloadRoot();
        response.setRoot(root);
        response.setDownloadRule(config.getDownloadRule());
        // Zero is the task-group mode, which is also the default set in defaultConfiguration().
        if (config.getChooseDownloadPath() == 0) {
            TaskGroupRequest taskGroupRequest = new TaskGroupRequest();
            taskGroupRequest.setTaskId(missionDetail.getTaskId());
            taskGroupRequest.setSoftwareType(Integer.valueOf(missionDetail.getSoftwareType()));
            // 查询任务组的路径规则
            TaskGroupResponse taskGroup = StaticObjects.xneoConsoleApi.taskGroupWithCache(taskGroupRequest);
            if (taskGroup == null) {
                log.error("getDownloadDir taskGroup is null");
                // On this early return the response keeps the configured root and rule unrendered,
                // so any {n} tokens remain in it.
                return response;
            }
            log.info("getDownloadDir taskGroup: {}", taskGroup);
            root = taskGroup.getPicturePath();
            response.setRoot(root);
            DownloadRule downloadRule = new DownloadRule();
            downloadRule.setPathRule(taskGroup.getPathRule());
            // 存在启用的规则时拼接到根路径后
            List<String> activeKeys = PathRuleUtil.findActiveKeys(taskGroup.getPathRule());
            if (activeKeys != null && activeKeys.size() > 0) {
                StringBuilder stringBuilder = PathRuleUtil.getStringBuilder(activeKeys);
                // root becomes the picture path plus the suffix built from the active keys, while
                // response.root stays the bare picture path.
                root = new StringBuilder(root).append(stringBuilder).toString();
            }
            response.setDownloadRule(downloadRule);
        }
        // 使用 jobId 查询已有的下载任务
        DownloadTaskBean downloadTaskBean = iDownloadTaskService.findFirstByJobIdAndAuto(request.getJobId(), 0);
        if (downloadTaskBean != null && StringUtils.isNotBlank(downloadTaskBean.getRoot())) {
            root = downloadTaskBean.getRoot();
        }

        // 渲染真正的下载地址
        root = DownloadResultFileUtils.setCustomRule(root, missionDetail);
        log.info("getDownloadDir root: {}", root);
        // 替换root中的{1} 替换为任务名
        if (root.contains("{1}")) {
            // Drops the text from the last dot onward, so "scene.v2.max" becomes "scene.v2".
            // Backslash, slash, colon, asterisk, question mark, quote, angle brackets and pipe are
            // then replaced with "_", so "a:b" becomes "a_b".
            String name = missionDetail.getName();
            if (missionDetail.getName().contains(".")) {
                // 去除最后一个"."及之后的部分
                int i = missionDetail.getName().lastIndexOf(".");
                name = missionDetail.getName().substring(0, i);
            }
            // 将非法字符替换为下划线
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
            root = root.replace("{1}", name);
        }
        // 替换root中的{2} 替换为任务组名
        if (root.contains("{2}")) {
            // Unlike {1}, the task group name is inserted without removing characters that are
            // illegal in paths.
            root = root.replace("{2}", missionDetail.getTaskName());
        }
        // 替换root中的{3} 替换为提交日期
        if (root.contains("{3}")) {
            // 有可能为空
            String submitTime = missionDetail.getSubmitTime();
            // Keeps the first 10 characters of the submit time; when it is blank or shorter than
            // 10, {3} is left in the path.
            if (StringUtils.isNotBlank(submitTime) && submitTime.length() >= 10) {
                root = root.replace("{3}", submitTime.substring(0, 10));
            }
        }
        // 替换root中的{4} 替换为订单号
        if (root.contains("{4}")) {
            // The "{4}:1" form keeps only the text before the first hyphen, so "AB12-7" becomes
            // "AB12"; in this branch only the "{4}:1" occurrences are replaced.
            if (root.contains("{4}:1")) {
                String number = missionDetail.getNumber();
                if (number.contains("-")) {
                    number = number.substring(0, number.indexOf("-"));
                }
                root = root.replace("{4}:1", number);
            } else {
                root = root.replace("{4}", missionDetail.getNumber());
            }
        }
        // 替换root中的{5} 替换为场景名
        if (root.contains("{5}")) {
            // With no scene name, "{5}/" is removed first so no empty folder level is left:
            // "D:/out/{5}/x" becomes "D:/out/x".
            String sceneName = missionDetail.sceneName();
            if (sceneName != null) {
                root = root.replace("{5}", sceneName.trim());
            } else {
                root = root.replace("{5}/", "").replace("{5}", "");
            }
        }
        response.setDownloadRoot(root);
        // A non-blank real output path from the mission replaces both root and downloadRoot,
        // whatever was computed above.
        if (StringUtils.isNotBlank(missionDetail.getRealOutputPath())) {
            response.setDownloadRoot(missionDetail.getRealOutputPath());
            response.setRoot(missionDetail.getRealOutputPath());
        }
        log.info("getDownloadDir response: {}", response);
        return response;
    }

    @Override
    public ExitResponse exit() {
        log.info("xneo transport exit");
        // System.exit does not return, so it runs on a separate thread, letting this method return
        // the response while shutdown begins.
        new Thread(() -> System.exit(0)).start();
        return new ExitResponse();
    }

    @Override
    public List<NetworkAllConnectResponse> connect(ConnectRequest connectRequest) {
        // One entry per farm id, sorted by farm id; each entry reports the manager connection and,
        // when that succeeds, one result per transporter node.
        List<NetworkAllConnectResponse> responses = new ArrayList<>();
        List<Integer> farmIds = connectRequest.getFarmIds();
        for (Integer farmId : farmIds) {
            NetworkAllConnectResponse networkAllConnectResponse = new NetworkAllConnectResponse();
            networkAllConnectResponse.setFarmId(farmId);
            // The manager is assumed connected and downgraded to false on any failure below.
            networkAllConnectResponse.setMs_connected(true);
            // 远程管理APi连接
            try {
                // Endpoint and JWT come from the shared selector; both the manager check and every
                // node check use the same token.
                TransporterSelector.TransporterInfo transporterInfo = StaticObjects.transporterSelector.transporterInfoOnce(farmId);
                String JWTToken = transporterInfo.getJWTToken();
                String farmEndpoint = transporterInfo.getFarmEndpoint();
                ManagerApi managerApi = new ManagerApi(farmEndpoint);
                NetworkConnectResponse networkConnectResponse = managerApi.networkConnect(JWTToken);
                log.info("manager connect response: {}", networkConnectResponse);
                if (networkConnectResponse != null && networkConnectResponse.isConnected()) {
                    NetworkConnectRequest request = new NetworkConnectRequest();
                    // The same empty request object is sent to every node of this farm.
                    List<TransporterInformation> transporterInformationList = managerApi.transporterInformationOnce(JWTToken);
                    if (!CollectionUtils.isEmpty(transporterInformationList)) {
                        // 把transporterInformationList的node排序
                        // ManagerApi returns an unmodifiable list, so sort a copy
                        transporterInformationList = new ArrayList<>(transporterInformationList);
                        // Nodes are sorted by id, so the per-node results come back in ascending
                        // node id order.
                        Collections.sort(transporterInformationList, Comparator.comparingInt(TransporterInformation::getId));
                        List<TransporterConnectBean> transporterConnectBeans = new ArrayList<>();
                        for (TransporterInformation transporterInformation : transporterInformationList) {
                            NetworkConnectResponse response;
                            // 节点连接
                            TransporterConnectBean transporterConnectBean = new TransporterConnectBean();
                            try {
                                response = transporterApi.networkConnect(transporterInformation.getEndpoint(), JWTToken, request);
                                log.info("transporter [{}] connect response: {}", transporterInformation.getId(), response);
                                // Set to true first, then downgraded when the node returns null or
                                // reports not connected.
                                transporterConnectBean.setConnected(true);
                                if (response == null || !response.isConnected()) {
                                    transporterConnectBean.setConnected(false);
                                    transporterConnectBean.setDetail("Failed to connect to farm service");
                                }
                                transporterConnectBeans.add(transporterConnectBean);
                            } catch (Exception e) {
                                log.error("transporter connect error: {}", e.getMessage());
                                transporterConnectBean.setConnected(false);
                                // 请求错误，无法链接农场节点服务
                                transporterConnectBean.setDetail("Request error, connection to farm service failed");
                                // Only a TimeoutException caught directly gets the timeout
                                // message; other exceptions, including wrapped ones, keep the
                                // generic request-error text.
                                if (e instanceof TimeoutException) {
                                    // 无法连接到farm服务超时
                                    transporterConnectBean.setDetail("Connection to farm service timed out");
                                }
                                transporterConnectBeans.add(transporterConnectBean);
                            }
                        }
                        networkAllConnectResponse.setTransporterConnectBeans(transporterConnectBeans);
                    } else {
                        // A manager that connects but lists no nodes is still reported as a farm
                        // failure.
                        networkAllConnectResponse.setMs_connected(false);
                        // 无法连接到farm服务
                        networkAllConnectResponse.setMs_detail("Failed to connect to farm service");
                    }
                } else {
                    networkAllConnectResponse.setMs_connected(false);
                    // 无法连接到farm服务
                    networkAllConnectResponse.setMs_detail("Failed to connect to farm service");
                }
            } catch (Exception e) {
                log.error("manager connect error: {}", e.getMessage());
                networkAllConnectResponse.setMs_connected(false);
                // 请求错误，无法链接农场节点服务
                networkAllConnectResponse.setMs_detail("Request error, connection to farm service failed");
                if (e instanceof TimeoutException) {
                    // 无法连接到farm服务超时
                    networkAllConnectResponse.setMs_detail("Connection to farm service timed out");
                }
            }
            // The list is re-sorted after every add, so it is ordered ascending by farm id when
            // returned.
            responses.add(networkAllConnectResponse);
            // responses 根据id升序
            responses.sort(Comparator.comparingInt(NetworkAllConnectResponse::getFarmId));
        }
        return responses;
    }
}
