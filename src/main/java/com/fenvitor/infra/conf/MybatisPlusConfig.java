/*
 * Registers two MyBatis-Plus extensions. An interceptor chain renames the logical table to a
 * per-task table chosen through RequestDataHelper and adds SQLite pagination. A SQL injector gives
 * each mapper an insertBatchSomeColumn method. Code that queries upload files must first set the
 * task id on its thread; otherwise statements hit the plain logical table name.
 */
package com.fenvitor.infra.conf;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.injector.AbstractMethod;
import com.baomidou.mybatisplus.core.injector.DefaultSqlInjector;
import com.baomidou.mybatisplus.core.injector.ISqlInjector;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.extension.injector.methods.InsertBatchSomeColumn;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import java.util.List;

import org.apache.ibatis.session.Configuration;
import org.springframework.context.annotation.Bean;

@org.springframework.context.annotation.Configuration
public class MybatisPlusConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // 逻辑表名换成当前线程设置的分表 upload_file_{taskId}，未设置时保持原表名
        interceptor.addInnerInterceptor(new DynamicTableNameInnerInterceptor((sql, tableName) -> {
            // The lookup uses the table name as written in the SQL, so only names stored in
            // RequestDataHelper are replaced; for example, upload_file with task "t1" becomes
            // "upload_file_t1" in double quotes.
            String taskId = RequestDataHelper.getRequestData(tableName);
            // A task id with characters outside letters, digits, underscore and hyphen makes
            // quoteTableName throw, so the statement fails instead of being built.
            return taskId == null ? tableName : RequestDataHelper.quoteTableName(tableName + "_" + taskId);
        }));
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.SQLITE));
        return interceptor;
    }

    /**
     * 增加批量插入方法 insertBatchSomeColumn
     */
    @Bean
    public ISqlInjector sqlInjector() {
        return new DefaultSqlInjector() {
            @Override
            public List<AbstractMethod> getMethodList(Configuration configuration, Class<?> mapperClass, TableInfo tableInfo) {
                List<AbstractMethod> methods = super.getMethodList(configuration, mapperClass, tableInfo);
                // The batch method is appended to the default list, so mappers keep all built-in
                // methods.
                methods.add(new InsertBatchSomeColumn());
                return methods;
            }
        };
    }
}
