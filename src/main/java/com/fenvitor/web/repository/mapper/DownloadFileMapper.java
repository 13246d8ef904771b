/*
 * MyBatis-Plus access to download_file, plus one per-state summary query.
 */
package com.fenvitor.web.repository.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.FileStateClassify;

import java.util.List;

import org.apache.ibatis.annotations.Select;

public interface DownloadFileMapper extends BaseMapper<DownloadFileBean> {

    /**
     * Yields one row per state present. IFNULL turns all-null sizes into 0, and a task with no
     * files gives an empty list.
     */
    @Select("SELECT state, COUNT(1) AS total_count, IFNULL(SUM(size), 0) AS total_size FROM download_file"
            + " WHERE task_id = #{taskId} GROUP BY state")
    List<FileStateClassify> listForStateClassify(String taskId);
}
