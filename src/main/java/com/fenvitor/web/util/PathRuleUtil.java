/*
 * Parses a JSON download-path rule and turns its enabled keys into a path suffix of numbered
 * placeholders. findActiveKeys reads the rule into an insertion-ordered map and keeps each key
 * whose value prints as "1" and that has an entry in PLACEHOLDERS. getStringBuilder then maps each
 * kept key to its placeholder and joins them with leading slashes. findActiveKeys can return null,
 * and getStringBuilder iterates its argument directly, so callers check for null in between.
 */
package com.fenvitor.web.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务组下载路径规则，如 {"jobName":1,"taskName":0,"submitDate":0,"orderNumber":0,"sceneName":0}；
 * 值为 1 的键按出现顺序成为路径中的 {n} 占位符
 */
public class PathRuleUtil {

    private static final Logger log = LoggerFactory.getLogger(PathRuleUtil.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 规则键与占位符：任务名 {1}、任务组名 {2}、提交日期 {3}、订单号 {4}、场景名 {5}
     */
    private static final Map<String, String> PLACEHOLDERS = Map.of(
            "jobName", "{1}",
            "taskName", "{2}",
            "submitDate", "{3}",
            "orderNumber", "{4}",
            "sceneName", "{5}");

    private PathRuleUtil() {
    }

    /**
     * 取出启用（值为 1）的键，保持规则中的顺序；规则为空或无法解析时返回 null
     */
    public static List<String> findActiveKeys(String pathRule) {
        if (StringUtils.isBlank(pathRule)) {
            return null;
        }
        try {
            // A LinkedHashMap keeps the JSON key order, so {"taskName":1,"jobName":1} yields
            // taskName before jobName and later "/{2}/{1}".
            Map<String, Object> rule = MAPPER.readValue(pathRule, new TypeReference<LinkedHashMap<String, Object>>() {
            });
            List<String> keys = new ArrayList<>();
            rule.forEach((key, value) -> {
                // String.valueOf lets both the number 1 and the string "1" count as enabled, while
                // 0, true or null do not. A key outside PLACEHOLDERS is dropped even when its
                // value is 1.
                if ("1".equals(String.valueOf(value)) && PLACEHOLDERS.containsKey(key)) {
                    keys.add(key);
                }
            });
            return keys;
        } catch (JsonProcessingException e) {
            // Malformed JSON gives null, the same result as a blank rule. An empty object "{}"
            // gives an empty list instead.
            log.error("parse path rule {} error", pathRule, e);
            return null;
        }
    }

    /**
     * 启用的键拼成路径后缀，如 [taskName, jobName] -> "/{2}/{1}"
     */
    public static StringBuilder getStringBuilder(List<String> activeKeys) {
        StringBuilder builder = new StringBuilder();
        for (String key : activeKeys) {
            // Keys from findActiveKeys always have a placeholder; any other key would make get
            // return null and append the text "null". An empty list yields an empty builder.
            builder.append('/').append(PLACEHOLDERS.get(key));
        }
        return builder;
    }
}
