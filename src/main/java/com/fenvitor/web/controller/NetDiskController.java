/*
 * Accepts requests to create net-disk download tasks under /net-disk-task and hands them to the
 * concrete manager, returning the stored task bean as JSON. The request body is validated and
 * logged first.
 */
package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CreateNetDiskTaskRequest;
import com.fenvitor.web.manager.impl.NetDiskManagerImpl;
import com.fenvitor.web.repository.entity.NetDiskTaskBean;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Uses the same localhost-only CORS rule as the other controllers.
 */
@Tag(name = "网盘任务")
@RestController
@RequestMapping("net-disk-task")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
public class NetDiskController {
    private final static Logger log = LoggerFactory.getLogger(NetDiskController.class);

    // INetDiskManager 只含扫描回调，创建任务直接用实现类
    @Resource
    private NetDiskManagerImpl netDiskManager;

    // POST /net-disk-task/download. The returned NetDiskTaskBean is the repository entity itself,
    // so its fields define the response shape. Because the field is typed as NetDiskManagerImpl,
    // replacing the implementation means changing this field too.
    @Operation(summary = "创建下载任务")
    @PostMapping("download")
    public NetDiskTaskBean download(@RequestBody @Valid CreateNetDiskTaskRequest request) {
        log.info("create net disk download task {}", request);
        return netDiskManager.download(request);
    }
}
