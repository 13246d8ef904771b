/*
 * Plain MyBatis-Plus CRUD over software rows; no custom queries are declared.
 */
package com.fenvitor.web.repository.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.fenvitor.web.repository.entity.SoftwareBean;

public interface SoftwareMapper extends BaseMapper<SoftwareBean> {
}
