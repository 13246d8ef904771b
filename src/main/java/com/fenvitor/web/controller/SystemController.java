/*
 * Exposes system-level REST endpoints under system: reading and saving global configuration,
 * looking up the output directory, shutting the service down, and running network checks. Every
 * handler delegates straight to ISystemService with no logic of its own, and only the
 * configuration save logs its request. Request bodies and query-bound request objects pass bean
 * validation before the service is reached.
 */
package com.fenvitor.web.controller;

import com.fenvitor.infra.api.transporter.supports.NetworkAllConnectResponse;
import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.ConnectRequest;
import com.fenvitor.web.controller.model.DownloadDirRequest;
import com.fenvitor.web.controller.model.DownloadDirResponse;
import com.fenvitor.web.controller.model.ExitResponse;
import com.fenvitor.web.service.ISystemService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.Resource;
import jakarta.validation.Valid;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "系统")
@RestController
@RequestMapping("system")
public class SystemController {
    private final static Logger log = LoggerFactory.getLogger(SystemController.class);

    @Resource
    private ISystemService iSystemService;

    @Operation(summary = "全局参数配置")
    @PostMapping
    public void config(@RequestBody @Valid ConfigRequest request) {
        // Logs the whole request through its toString before the service applies it.
        log.info("global config: {}", request);

        iSystemService.config(request);
    }

    /**
     * Same path as the POST above; the HTTP method alone separates reading the configuration from
     * saving it.
     */
    @Operation(summary = "全局参数配置")
    @GetMapping
    public ConfigResponse queryConfig() {
        return iSystemService.queryConfig();
    }

    @Operation(summary = "获取出图目录")
    @GetMapping("dir")
    public DownloadDirResponse getDownloadDir(@Valid DownloadDirRequest request) {
        // Request fields bind from query parameters, since there is no @RequestBody.
        return iSystemService.getDownloadDir(request);
    }

    @Operation(summary = "服务退出")
    @GetMapping("exit")
    public ExitResponse exit() {
        return iSystemService.exit();
    }

    @Operation(summary = "网络检测")
    @GetMapping("connect")
    public List<NetworkAllConnectResponse> connect(@Valid ConnectRequest request) {
        // Like the directory lookup, the request binds from query parameters and is validated
        // first.
        return iSystemService.connect(request);
    }
}
