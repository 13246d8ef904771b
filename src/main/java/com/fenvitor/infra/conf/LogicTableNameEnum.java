/*
 * Only one table is split per task; its name string is the key RequestDataHelper stores and the
 * interceptor looks up.
 */
package com.fenvitor.infra.conf;

/**
 * 按任务分表的逻辑表名，实际表名为 逻辑表名_任务ID
 */
public enum LogicTableNameEnum {

    UPLOAD_FILE("upload_file");

    private final String tableName;

    LogicTableNameEnum(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
