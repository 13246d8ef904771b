/*
 * Returns the software entries as repository SoftwareBean entities, without a separate view model.
 */
package com.fenvitor.web.controller.model;

import com.fenvitor.web.repository.entity.SoftwareBean;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(name = "软件列表返回实体")
public class ListSoftwareResponse {

    private List<SoftwareBean> softwareList;

}
