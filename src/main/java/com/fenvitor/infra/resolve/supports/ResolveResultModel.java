/*
 * Turns the JSON text returned for a resolve run into prompt messages, referenced scene files and
 * render parameters, and never lets a bad payload escape as an exception.
 */
package com.fenvitor.infra.resolve.supports;

import com.fenvitor.infra.constant.StaticObjects;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析结果：提示信息（cn/en）、场景引用的文件、渲染参数
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResolveResultModel {

    private static final Logger log = LoggerFactory.getLogger(ResolveResultModel.class);

    /**
     * The defaults are empty collections, so a result from the constructor, or from JSON that
     * omits a field, still has non-null lists and a non-null map.
     */
    private List<Map<String, Object>> msg = new ArrayList<>();
    private List<String> files = new ArrayList<>();
    private Map<String, Object> model = new LinkedHashMap<>();

    /**
     * 空白、错误码或无法解析的内容返回空结果
     */
    public static ResolveResultModel parse(String content) {
        // startsWith is null-safe, so null falls through to the empty result, as does text with
        // leading whitespace or any body that does not start with an object.
        if (StringUtils.startsWith(content, "{")) {
            try {
                return StaticObjects.objectMapper.readValue(content, ResolveResultModel.class);
            } catch (Exception e) {
                log.error("parse resolve result error: {}", e.getMessage());
            }
        }
        return new ResolveResultModel();
    }
}
