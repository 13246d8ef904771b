package com.fenvitor.web.controller;

import com.fenvitor.web.controller.model.CreateSoftwareRequest;
import com.fenvitor.web.controller.model.CreateSoftwareResponse;
import com.fenvitor.web.controller.model.DeleteSoftwareRequest;
import com.fenvitor.web.controller.model.EditSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareRequest;
import com.fenvitor.web.controller.model.ListSoftwareResponse;
import com.fenvitor.web.service.ISoftwareService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "软件")
@RestController
@RequestMapping("software")
@CrossOrigin(originPatterns = {"http://localhost:[*]", "http://127.0.0.1:[*]"})
public class SoftwareController {
    private final static Logger log = LoggerFactory.getLogger(SoftwareController.class);

    // Injected by the container and used by every handler, so the controller keeps no request
    // state of its own.
    @Resource
    private ISoftwareService iSoftwareService;

    @Operation(summary = "添加软件")
    @PostMapping
    public CreateSoftwareResponse create(@RequestBody @Valid CreateSoftwareRequest request) {
        log.info("create software {}", request);

        return iSoftwareService.create(request);
    }

    @Operation(summary = "修改软件路径")
    @PutMapping
    public CreateSoftwareResponse update(@RequestBody @Valid EditSoftwareRequest request) {
        log.info("update software {}", request);

        return iSoftwareService.update(request);
    }

    @Operation(summary = "删除软件")
    @PutMapping("delete")
    public void delete(@RequestBody @Valid DeleteSoftwareRequest request) {
        log.info("delete software [{}]", request.getId());

        iSoftwareService.delete(request);
    }

    @Operation(summary = "列表")
    @GetMapping
    public ListSoftwareResponse list(@Valid ListSoftwareRequest request) {
        return iSoftwareService.list(request);
    }
}
