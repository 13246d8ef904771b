/*
 * Manages per-task upload file tables. createTable and dropTable quote the name and then splice it
 * into DDL, while the remaining calls run against the logical table.
 */
package com.fenvitor.web.repository.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fenvitor.infra.conf.RequestDataHelper;
import com.fenvitor.web.repository.entity.FileStateClassify;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 逻辑表 upload_file，由 RequestDataHelper 指定的任务分表 upload_file_{taskId}
 */
public interface UploadFileMapper extends BaseMapper<UploadFileBean> {

    /**
     * Quoting comes first because ${} inserts the name as raw SQL text, unlike a bound #{}
     * parameter.
     */
    default void createTable(String tableName) {
        createQuotedTable(RequestDataHelper.quoteTableName(tableName));
    }

    default void dropTable(String tableName) {
        dropQuotedTable(RequestDataHelper.quoteTableName(tableName));
    }

    /**
     * The columns mirror UploadFileBean. IF NOT EXISTS makes repeated creation harmless.
     */
    @Update("CREATE TABLE IF NOT EXISTS ${tableName} (id INTEGER PRIMARY KEY AUTOINCREMENT, task_id TEXT, path TEXT,"
            + " size INTEGER, hash TEXT, hash_type TEXT, modify_time INTEGER, access_time INTEGER, state INTEGER,"
            + " remark TEXT, multipart_id TEXT)")
    void createQuotedTable(@Param("tableName") String tableName);

    /**
     * IF EXISTS lets a missing table pass without an error.
     */
    @Update("DROP TABLE IF EXISTS ${tableName}")
    void dropQuotedTable(@Param("tableName") String tableName);

    /**
     * Returns one row per state, with IFNULL giving 0 for all-null sizes. An empty task yields an
     * empty list.
     */
    @Select("SELECT state, COUNT(1) AS total_count, IFNULL(SUM(size), 0) AS total_size FROM upload_file"
            + " WHERE task_id = #{taskId} GROUP BY state")
    List<FileStateClassify> listForStateClassify(String taskId);

    /**
     * 由 MybatisPlusConfig 注入的批量插入，一条 INSERT 写入整批
     */
    int insertBatchSomeColumn(List<UploadFileBean> list);
}
