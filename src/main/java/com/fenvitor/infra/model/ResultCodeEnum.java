/*
 * Numeric error codes whose "E"-prefixed strings serve both as API error codes and as message
 * keys.
 */
package com.fenvitor.infra.model;

/**
 * 错误码，stringCode() 同时是消息资源的键（messages.properties）
 */
public enum ResultCodeEnum {

    EXCEPTION(10000),
    /**
     * 作为前缀存入解析消息，其后的文本原样展示
     */
    DIRECT_EXPORT_MESSAGE(10001),
    CREATE_UPLOAD_TASK_FAIL(20001),
    RESOLVE_FAIL_SOFTWARE(30001),
    RESOLVE_FAIL_QUERY_JOB_TASK(30002),
    SUBMIT_FAIL_TASK_NOT_FOUND(40001),
    SUBMIT_FAIL_RENDERER(40002),
    SUBMIT_FAIL_SUBMIT(40003);

    private final int code;

    ResultCodeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * For example, RESOLVE_FAIL_QUERY_JOB_TASK (30002) gives "E30002".
     */
    public String stringCode() {
        return "E" + code;
    }
}
