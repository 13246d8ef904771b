/*
 * Per-thread map from logical table name to task id, read by the dynamic table name interceptor,
 * with a validator that quotes the resulting name.
 */
package com.fenvitor.infra.conf;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 当前线程选用的分表：逻辑表名 -> 任务ID，设置后在本线程一直有效，直到再次设置
 */
public class RequestDataHelper {

    /**
     * Each thread gets its own map, so a task id set on one thread has no effect on queries from
     * another.
     */
    private static final ThreadLocal<Map<String, String>> REQUEST_DATA = ThreadLocal.withInitial(HashMap::new);

    private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_-]+");

    private RequestDataHelper() {
    }

    public static void setRequestData(LogicTableNameEnum logicTable, String taskId) {
        // Storing a null task id makes getRequestData return null, which sends queries back to the
        // logical table.
        REQUEST_DATA.get().put(logicTable.getTableName(), taskId);
    }

    /**
     * 没有设置时返回 null
     */
    public static String getRequestData(String logicTableName) {
        return REQUEST_DATA.get().get(logicTableName);
    }

    /**
     * 分表名拼进 SQL，只允许字母、数字、下划线和连字符，加双引号后作为标识符
     */
    public static String quoteTableName(String tableName) {
        // For example, "upload_file_abc-1" becomes "\"upload_file_abc-1\"", while "upload_file_a
        // b" throws IllegalArgumentException.
        if (!TABLE_NAME.matcher(tableName).matches()) {
            throw new IllegalArgumentException("invalid table name: " + tableName);
        }
        return "\"" + tableName + "\"";
    }
}
