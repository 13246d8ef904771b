/*
 * Boots the Spring Boot context, then copies startup properties into the static GlobalConfig
 * fields and pulls shared beans into StaticObjects so code outside the container can reach them.
 * Order matters. The user id must be set before the auth token is fetched for it. StaticObjects
 * must be filled before system init and the background jobs run, since those read the statics.
 * Work then fans out to a four-thread scheduler, which runs one-off workspace resumes and periodic
 * polls, and to a daemon thread that works through resolve tasks.
 */
package com.fenvitor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvitor.infra.api.hippo.HippoApi;
import com.fenvitor.infra.api.support.IdentityInformationHolder;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.xneo.XneoApi;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;
import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.processor.MessageQueueReader;
import com.fenvitor.infra.updater.ScriptUpdater;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.manager.IDownloadManager;
import com.fenvitor.web.manager.IResolveTaskManager;
import com.fenvitor.web.manager.IUploadManager;
import com.fenvitor.web.service.ISystemService;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * 本地传输服务启动类
 * 启动参数（程序参数 --name=value 或系统属性）：xneo.user-id 当前用户，xneo.mode 模式（NET_DISK 为网盘模式），
 * xneo.region 区域（1 为国内），xneo.production 是否生产环境，xneo.partner 是否伙伴用户
 */
@SpringBootApplication
@MapperScan("com.fenvitor.web.repository.mapper")
public class Application {

    private static final Logger log = LoggerFactory.getLogger(Application.class);

    public static void main(String[] args) {
        SpringApplication application = new SpringApplication(Application.class);
        // sqlite 不会创建数据库目录，数据源启动前先建好
        application.addListeners((ApplicationListener<ApplicationEnvironmentPreparedEvent>) event ->
                new File(event.getEnvironment().getProperty("app.data.dir")).mkdirs());
        // run returns only after the context is refreshed, so every bean looked up in start
        // already exists.
        ConfigurableApplicationContext context = application.run(args);
        start(context);
    }

    /**
     * Must run after the context is refreshed because it fetches beans; it runs on the main thread
     * that called run.
     */
    static void start(ConfigurableApplicationContext context) {
        Environment env = context.getEnvironment();
        GlobalConfig.currentUserId = env.getProperty("xneo.user-id");
        GlobalConfig.mode = env.getProperty("xneo.mode");
        // Region defaults to "1" when the property is missing, and production and partner default
        // to false.
        GlobalConfig.region = env.getProperty("xneo.region", "1");
        GlobalConfig.productionEnvironment = env.getProperty("xneo.production", Boolean.class, false);
        GlobalConfig.isPartner = env.getProperty("xneo.partner", Boolean.class, false);
        // Called only after user, mode, region and the flags are assigned, so any of them it reads
        // are already set.
        GlobalConfig.initDownloadRoot();
        log.info("start user [{}] mode [{}] region [{}]", GlobalConfig.currentUserId, GlobalConfig.mode, GlobalConfig.region);

        // These statics must be assigned before the token call below, which goes through
        // StaticObjects.xneoApi.
        StaticObjects.objectMapper = context.getBean(ObjectMapper.class);
        StaticObjects.hippoApi = context.getBean(HippoApi.class);
        StaticObjects.xneoApi = context.getBean(XneoApi.class);
        StaticObjects.xneoConsoleApi = context.getBean(XneoConsoleApi.class);
        StaticObjects.transporterApi = context.getBean(TransporterApi.class);
        StaticObjects.transporterSelector = context.getBean(TransporterSelector.class);
        StaticObjects.identityInformationHolder = context.getBean(IdentityInformationHolder.class);
        StaticObjects.iDownloadManager = context.getBean(IDownloadManager.class);
        // The token is fetched once here for the current user; AuthTokenProvider later refreshes
        // the same static.
        StaticObjects.authToken = StaticObjects.xneoApi.token(GlobalConfig.currentUserId);

        // Runs after the statics are filled, so init and anything it starts can use them.
        context.getBean(ISystemService.class).init();

        // Four threads serve three one-off tasks and three periodic ones, and a long one-off task
        // holds its thread while it runs.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);
        IDownloadManager iDownloadManager = StaticObjects.iDownloadManager;
        IResolveTaskManager iResolveTaskManager = context.getBean(IResolveTaskManager.class);
        scheduler.execute(() -> context.getBean(IUploadManager.class).resumeWorkspace(GlobalConfig.currentUserId));
        scheduler.execute(iDownloadManager::resumeWorkspace);
        scheduler.execute(context.getBean(ScriptUpdater.class));
        // Fixed delay counts from the end of each run, so a slow poll pushes the next one back; if
        // a run throws, the executor suppresses later runs of that task.
        scheduler.scheduleWithFixedDelay(context.getBean(MessageQueueReader.class), 5, 5, TimeUnit.SECONDS);
        // Download state is synced every 3 seconds after a 3-second initial delay.
        scheduler.scheduleWithFixedDelay(iDownloadManager::syncState, 3, 3, TimeUnit.SECONDS);
        // The first keep-alive is sent immediately, then one every 60 seconds.
        scheduler.scheduleWithFixedDelay(StaticObjects.xneoConsoleApi::userAlive, 0, 60, TimeUnit.SECONDS);
        // Runs synchronously before the resolver thread starts, so the resolve loop begins with
        // resumed tasks in place.
        iResolveTaskManager.resumeWorkSpace();
        Thread resolver = new Thread(iResolveTaskManager::resolve, "resolve-task");
        // A daemon thread does not keep the JVM alive on its own.
        resolver.setDaemon(true);
        resolver.start();
    }
}
