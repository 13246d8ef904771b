/*
 * Describes one external command: which scene files it applies to, its default environment
 * variables and its argument list with placeholders. match picks the command by file extension;
 * execute then merges the environments, fills the placeholders in each argument, prefixes the
 * executable and runs it through ProcessUtils. The caller's environment map is changed in place
 * and is also the source of the placeholder values.
 */
package com.fenvitor.infra.resolve;

import com.fenvitor.infra.utils.EnvironmentUtils;
import com.fenvitor.infra.utils.ProcessUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * linux or windows 命令
 */
@Data
public class Command {

    private static final Logger log = LoggerFactory.getLogger(Command.class);

    /**
     * Extensions separated by "|" and written without the leading dot.
     */
    private String endSwitch;
    private List<String> envVars;
    private List<String> command;

    public boolean match(String scene) {
        // For endSwitch "ma|mb", scene "shot.mb" matches through "mb", while "shot.mbx" matches
        // neither suffix.
        String[] suffixArray = endSwitch.trim().split("\\|");
        for (String suffix : suffixArray) {
            if (scene.endsWith("." + suffix)) {
                return true;
            }
        }
        return false;
    }

    public String execute(final Map<String, String> environment, String software, String orderNumber) {
        // The environment is completed first so that placeholders and the launched process both
        // see the merged values.
        addEnvironment(environment);
        int size = command.size();
        // One extra slot holds the software path at index 0, followed by the configured arguments
        // in order.
        String[] commandLine = new String[size + 1];
        commandLine[0] = software;
        for (int i = 0; i < size; i++) {
            commandLine[i + 1] = replaceParameter(command.get(i), environment);
        }
        String detail = ProcessUtils.resolve(commandLine, environment, orderNumber);
        if (detail == null) {
            // When resolve gives null, the detail is read back again through restartReadFile using
            // the same environment.
            detail = ProcessUtils.restartReadFile(environment);
        }
        return detail;
    }

    String replaceParameter(String input, Map<String, String> environment) {
        // Only the project path falls back to an empty string; scene and XRClientPath have no
        // default, so the map must hold them whenever their placeholders appear, or String.replace
        // receives null and throws.
        if (input.contains("{{mayaProj}}")) {
            input = input.replace("{{mayaProj}}", MapUtils.getString(environment, "projectPath", ""));
        }
        if (input.contains("{{scenePath}}")) {
            input = input.replace("{{scenePath}}", MapUtils.getString(environment, "scene"));
        }
        if (input.contains("{{XRClientPath}}")) {
            input = input.replace("{{XRClientPath}}", MapUtils.getString(environment, "XRClientPath"));
        }
        if (input.contains("\"")) {
            // Each double quote becomes backslash-quote, so "a b" turns into \"a b\".
            input = input.replace("\"", "\\\"");
        }
        return input;
    }

    void addEnvironment(final Map<String, String> environment) {
        if (CollectionUtils.isNotEmpty(this.envVars)) {
            Map<String, String> defaultEnvironment = this.transfer();
            for (Map.Entry<String, String> entry : defaultEnvironment.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // A key the caller already set is never replaced by a default.
                if (environment.containsKey(key)) {
                    // 如果用户修改了环境变量，那么以用户为准
                    continue;
                }
                if (value.contains("%C4D_PLUGINS_DIR%")) {
                    if (environment.containsKey("C4D_PLUGINS_DIR")) {
                        value = value.replace("%C4D_PLUGINS_DIR%", MapUtils.getString(environment, "C4D_PLUGINS_DIR"));
                    } else {
                        // The form followed by ";" is removed first, so "%C4D_PLUGINS_DIR%;lib"
                        // becomes "lib" rather than ";lib".
                        value = value.replace("%C4D_PLUGINS_DIR%;", "").replace("%C4D_PLUGINS_DIR%", "");// 去掉变量值
                    }
                }
                if (value.contains("%XRClientPath%")) {
                    value = value.replace("%XRClientPath%", MapUtils.getString(environment, "XRClientPath"));
                }
                if (value.contains("{{scenePath}}")) {
                    value = value.replace("{{scenePath}}", MapUtils.getString(environment, "scene"));
                }
                environment.put(key, value);
            }
        }

        // System variables are merged last and only fill keys that are still missing, so caller
        // values and configured defaults both take precedence over them.
        Map<String, String> systemenv = System.getenv();
        for (Map.Entry<String, String> entry : systemenv.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (environment.containsKey(key)) {
                // 环境变量里面已经设置过，不允许被系统变量替换
                continue;
            }
            environment.put(key, value);
        }
    }

    /**
     * 环境变量转换
     */
    Map<String, String> transfer() {
        // Only called once envVars is non-empty; each entry is parsed into a fresh map, so the
        // command's own list is not changed.
        Map<String, String> environment = new HashMap<>();
        for (String envVar : envVars) {
            EnvironmentUtils.addEnvironment(environment, envVar, 2);
        }
        return environment;
    }
}
