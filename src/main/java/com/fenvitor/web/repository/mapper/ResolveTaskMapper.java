/*
 * Plain MyBatis-Plus CRUD over resolve_task rows; no custom queries are declared.
 */
package com.fenvitor.web.repository.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fenvitor.web.repository.entity.ResolveTaskBean;

public interface ResolveTaskMapper extends BaseMapper<ResolveTaskBean> {
}
