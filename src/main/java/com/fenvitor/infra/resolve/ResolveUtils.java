/*
 * Resolves a scene file by choosing a command from the bundled commands.json by file suffix. The
 * command runs with an environment built from the model, and its output is parsed into
 * ResolveResultModel and rewritten as JSON to "<order>-result.json" beside the order's files.
 * Outcomes are returned as a ResolveResult, not thrown. On failure, result stays false, target
 * points at the plugin log, and detail holds the DIRECT_EXPORT_MESSAGE code followed by a message.
 */
package com.fenvitor.infra.resolve;

import com.fenvitor.infra.constant.StaticObjects;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fenvitor.infra.resolve.supports.ResolveResultModel;
import com.fenvitor.infra.utils.PathUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按场景后缀选出命令（resolve/commands.json），调用软件及插件解析场景，插件输出 "Xrender Info:{...}"
 */
public class ResolveUtils {

    private static final Logger log = LoggerFactory.getLogger(ResolveUtils.class);

    private static final String COMMANDS = "/resolve/commands.json";

    private ResolveUtils() {
    }

    public static ResolveResult resolve(ResolveModel model) {
        ResolveResult result = new ResolveResult();
        String order = model.getOrder();
        String scene = model.getScene();
        // For order "A1" the log is dir/A1-plugin.log and the result dir/A1-result.json, where dir
        // is the parent of the order's files path.
        Path dir = PathUtils.resolveFiles(order).getParent();
        Path logPath = dir.resolve(order + "-plugin.log");
        Path target = dir.resolve(order + "-result.json");
        // 失败时指向插件日志
        result.setTarget(logPath);
        try {
            Command command = command(scene);
            if (command == null) {
                result.setDetail(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode() + "不支持的场景文件类型");
                return result;
            }
            // 复制一份，避免改动调用方（可能是缓存）的环境变量
            Map<String, String> environment = new HashMap<>(model.getEnvironment());
            environment.put("scene", scene);
            Path sceneDir = Path.of(scene).toAbsolutePath().getParent();
            // Empty string when the absolute scene path has no parent.
            environment.put("projectPath", sceneDir == null ? "" : sceneDir.toString());
            environment.put("XRClientPath", PathUtils.scriptPath("scripts").toString());
            environment.put("logFromPlugin", logPath.toString());

            String detail;
            try {
                detail = command.execute(environment, model.getSoftware(), model.getId());
            } finally {
                // The registry entry is removed whether execute returns or throws, so a later stop
                // for this id finds no process.
                ResolveTaskHolder.remove(model.getId());
            }
            if (detail == null) {
                result.setDetail(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode() + "解析失败，未获取到解析结果，日志：" + logPath);
                return result;
            }
            // Parsing and re-serialising keeps only what ResolveResultModel maps; malformed output
            // throws and ends in the catch as a failure.
            ResolveResultModel resultModel = StaticObjects.objectMapper.readValue(detail, ResolveResultModel.class);
            detail = StaticObjects.objectMapper.writeValueAsString(resultModel);
            // writeString with no options creates the file or truncates an existing one, so a
            // rerun replaces the earlier result.
            Files.writeString(target, detail, StandardCharsets.UTF_8);
            result.setResult(true);
            result.setTarget(target);
            result.setDetail(detail);
        } catch (Exception e) {
            log.error("resolve scene [{}] error", scene, e);
            result.setDetail(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.stringCode() + "解析失败：" + e.getMessage());
        }
        return result;
    }

    /**
     * 第一个后缀匹配（不区分大小写）的命令
     */
    static Command command(String scene) throws Exception {
        List<Command> commands;
        // The command list is reloaded from the classpath on every call, and try-with-resources
        // closes the stream.
        try (InputStream in = ResolveUtils.class.getResourceAsStream(COMMANDS)) {
            commands = StaticObjects.objectMapper.readValue(in, new TypeReference<List<Command>>() {
            });
        }
        // The scene is lowercased once, and commands are tried in file order, so the first match
        // wins even if a later one also fits.
        String lowerScene = scene.toLowerCase();
        for (Command command : commands) {
            if (command.match(lowerScene)) {
                return command;
            }
        }
        return null;
    }

    @Data
    public static class ResolveModel {
        // 解析任务ID，运行中的进程按它登记
        private String id;
        private String order;
        private String scene;
        private String software;
        private Map<String, String> environment;
    }

    @Data
    public static class ResolveResult {
        private boolean result;
        private Path target;
        private String detail;
    }
}
