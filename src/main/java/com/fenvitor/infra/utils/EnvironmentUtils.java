/*
 * Merges one KEY=VALUE entry into an environment map, according to a mode.
 */
package com.fenvitor.infra.utils;

import java.util.Map;

public class EnvironmentUtils {

    private EnvironmentUtils() {
    }

    /**
     * 解析 "KEY=VALUE" 写入环境变量。mode 1：追加到已有值后（";" 分隔）；mode 2：覆盖已有值；其他：已有值保留。
     * 没有 "=" 的条目忽略。
     */
    public static void addEnvironment(final Map<String, String> environment, String envVar, int mode) {
        int index = envVar.indexOf('=');
        // index < 1 also skips entries that start with "=", since their key would be empty.
        if (index < 1) {
            return;
        }
        String key = envVar.substring(0, index).trim();
        String value = envVar.substring(index + 1).trim();
        String old = environment.get(key);
        if (old == null || mode == 2) {
            environment.put(key, value);
        } else if (mode == 1) {
            environment.put(key, old + ";" + value);
        }
    }
}
