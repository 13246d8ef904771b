/*
 * Declares the operations on software records, held as SoftwareBean rows. Generic CRUD comes from
 * the MyBatis-Plus IService it extends. On top of that it adds request-shaped create, update,
 * delete and list calls, plus a lookup by name. Update returns the same response type as create.
 */
package com.fenvitor.web.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.fenvitor.web.controller.model.CreateSoftwareRequest;
import com.fenvitor.web.controller.model.CreateSoftwareResponse;
import com.fenvitor.web.controller.model.DeleteSoftwareRequest;
import com.fenvitor.web.controller.model.EditSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareResponse;
import com.fenvitor.web.repository.entity.SoftwareBean;

/**
 * 软件表 服务类
 */
public interface ISoftwareService extends IService<SoftwareBean> {

    CreateSoftwareResponse create(CreateSoftwareRequest request);

    /**
     * 只修改软件路径
     */
    CreateSoftwareResponse update(EditSoftwareRequest request);

    void delete(DeleteSoftwareRequest request);

    ListSoftwareResponse list(ListSoftwareRequest request);

    /**
     * 同名多条时取其中一条，没有时返回 null
     */
    SoftwareBean findBySoftwareName(String softwareName);
}
