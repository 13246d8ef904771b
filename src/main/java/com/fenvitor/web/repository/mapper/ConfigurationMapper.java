/*
 * Plain MyBatis-Plus CRUD for ConfigurationBean; no extra queries are declared.
 */
package com.fenvitor.web.repository.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fenvitor.web.repository.entity.ConfigurationBean;

public interface ConfigurationMapper extends BaseMapper<ConfigurationBean> {
}
