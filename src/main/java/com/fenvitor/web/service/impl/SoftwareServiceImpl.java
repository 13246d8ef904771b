/*
 * Stores, edits, removes and lists software records on the "main" data source through a
 * MyBatis-Plus mapper. Creation derives a numeric software type from keywords in the name. It then
 * looks for an existing record with the same trimmed name before inserting. Listing filters by
 * that type code and sorts by name. The single-name lookup serves creation and other callers of
 * the interface.
 */
package com.fenvitor.web.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.fenvitor.infra.utils.UUIDGenerator;
import com.fenvitor.web.controller.model.CreateSoftwareRequest;
import com.fenvitor.web.controller.model.CreateSoftwareResponse;
import com.fenvitor.web.controller.model.DeleteSoftwareRequest;
import com.fenvitor.web.controller.model.EditSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareResponse;
import com.fenvitor.web.repository.entity.SoftwareBean;
import com.fenvitor.web.repository.mapper.SoftwareMapper;
import com.fenvitor.web.service.ISoftwareService;

import jakarta.annotation.Resource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 软件表 服务实现类
 * </p>
 */
@Service
@DS("main")
public class SoftwareServiceImpl extends ServiceImpl<SoftwareMapper, SoftwareBean> implements ISoftwareService {

    private static final Logger log = LoggerFactory.getLogger(SoftwareServiceImpl.class);

    /**
     * Injected mapper used for every read and write in this class.
     */
    @Resource
    private SoftwareMapper softwareMapper;

    @Override
    public CreateSoftwareResponse create(CreateSoftwareRequest createSoftwareRequest) {
        SoftwareBean softwareBean = new SoftwareBean();
        softwareBean.setId(UUIDGenerator.create());
        softwareBean.setSoftwareName(createSoftwareRequest.getSoftwareName().trim());
        softwareBean.setSoftwarePath(createSoftwareRequest.getSoftwarePath());
        // Keywords are matched against the lower-cased, untrimmed name, so the match ignores case.
        String name = createSoftwareRequest.getSoftwareName().toLowerCase();
        // Branches are tested in order and the first hit wins. For example, "3ds Max 2024"
        // lowercases to "3ds max 2024", contains "max" and gets type 2. "Unreal Engine" passes the
        // earlier tests and gets 15.
        if (name.contains("maya")) {
            softwareBean.setSoftwareType(1);
        } else if (name.contains("max")) {
            softwareBean.setSoftwareType(2);
        } else if (name.contains("houdini")) {
            softwareBean.setSoftwareType(3);
        } else if (name.contains("c4d")) {
            softwareBean.setSoftwareType(4);
        } else if (name.contains("clarisse")) {
            softwareBean.setSoftwareType(5);
        } else if (name.contains("katana")) {
            softwareBean.setSoftwareType(7);
        } else if (name.contains("blender")) {
            softwareBean.setSoftwareType(11);
        } else if (name.contains("nuke")) {
            softwareBean.setSoftwareType(14);
        } else if (name.contains("unreal") || name.contains("ue")) {
            softwareBean.setSoftwareType(15);
        } else if (name.contains("d5")) {
            softwareBean.setSoftwareType(16);
        } else if (name.contains("aftereffects")) {
            softwareBean.setSoftwareType(17);
        } else {
            // With no keyword match the type is left unset, and the record is still inserted below
            // if its name is new.
            log.error("软件类型不匹配");
        }

        // The name is stored and looked up trimmed, so " Maya" and "Maya" collide.
        SoftwareBean software = findBySoftwareName(createSoftwareRequest.getSoftwareName().trim());
        // A duplicate is only logged: nothing is written, and the caller gets the same empty
        // response as on success.
        if (software != null) {
            log.error("软件已存在");
        } else {
            softwareMapper.insert(softwareBean);
        }

        return new CreateSoftwareResponse();
    }

    @Override
    public CreateSoftwareResponse update(final EditSoftwareRequest softwareRequest) {
        SoftwareBean softwareBean;
        // Without an id the call does nothing. With one, a new bean holding only the id and path
        // is passed to updateById, which matches the row by primary key.
        if (softwareRequest.getId() != null) {
            softwareBean = new SoftwareBean();
            softwareBean.setSoftwarePath(softwareRequest.getSoftwarePath());
            softwareBean.setId(softwareRequest.getId());
            softwareMapper.updateById(softwareBean);
        }

        return new CreateSoftwareResponse();
    }

    @Override
    public void delete(DeleteSoftwareRequest request) {
        // A null id skips the delete silently.
        if (request.getId() != null) {
            softwareMapper.deleteById(request.getId());
        }
    }

    @Override
    public ListSoftwareResponse list(ListSoftwareRequest listSoftwareRequest) {
        QueryWrapper<SoftwareBean> queryWrapper = new QueryWrapper<>();
        // Only rows whose type equals the requested code are returned, in ascending name order.
        queryWrapper.eq("software_type", listSoftwareRequest.getSoftwareType());
        queryWrapper.orderByAsc("software_name");
        final List<SoftwareBean> softwareBeans = softwareMapper.selectList(queryWrapper);
        ListSoftwareResponse response = new ListSoftwareResponse();
        response.setSoftwareList(softwareBeans);
        return response;
    }

    @Override
    public SoftwareBean findBySoftwareName(String softwareName) {
        QueryWrapper<SoftwareBean> queryWrapper = new QueryWrapper<>();
        // The appended raw "limit 1" caps the result at one row, so selectOne yields that row or
        // null even when several rows share the name.
        queryWrapper.eq("software_name", softwareName).last("limit 1");
        return softwareMapper.selectOne(queryWrapper);
    }

}
