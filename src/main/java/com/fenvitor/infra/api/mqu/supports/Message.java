/*
 * A queued message whose id acknowledges consumption and whose body keeps known fields typed and
 * passes the rest through untouched.
 */
package com.fenvitor.infra.api.mqu.supports;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 消息队列中的一条消息，id 用于确认消费
 */
@Data
public class Message {

    private Long id;

    private JsonMessage message;

    /**
     * 消息内容。OUTPUT_RESULT 时 id 为作业组ID，subId 为子作业ID；其余字段原样保留，推送给客户端
     */
    @Data
    public static class JsonMessage {

        private String type;

        private Long id;

        private Long subId;

        private Integer isKey;

        /**
         * Unknown JSON properties are collected here on read and written back flat at top level on
         * write, so fields this class does not name still reach the client.
         */
        @JsonAnySetter
        @JsonAnyGetter
        private Map<String, Object> others = new LinkedHashMap<>();
    }
}
