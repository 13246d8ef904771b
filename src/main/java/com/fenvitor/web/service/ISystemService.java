/*
 * Declares the system-level service contract: applying and querying configuration, initialisation,
 * listing download directories, exiting the program and probing the configured network nodes for
 * connectivity.
 */
package com.fenvitor.web.service;

import com.fenvitor.infra.api.transporter.supports.NetworkAllConnectResponse;
import com.fenvitor.web.controller.model.ConfigRequest;
import com.fenvitor.web.controller.model.ConfigResponse;
import com.fenvitor.web.controller.model.ConnectRequest;
import com.fenvitor.web.controller.model.DownloadDirRequest;
import com.fenvitor.web.controller.model.DownloadDirResponse;
import com.fenvitor.web.controller.model.ExitResponse;

import java.util.List;

/**
 * The operations exchange the controller's request and response models, except connect, whose
 * result list uses the infrastructure transporter's response type.
 */
public interface ISystemService {

    /**
     * 配置生效
     */
    void config(ConfigRequest configRequest);

    /**
     * 初始化init
     */
    void init();

    /**
     * 查询配置
     */
    ConfigResponse queryConfig();

    /**
     * 获取下载目录列表
     */
    DownloadDirResponse getDownloadDir(DownloadDirRequest downloadDirRequest);

    /**
     * 退出程序
     */
    ExitResponse exit();

    /**
     * 探测配置的网络节点联通情况
     *
     * @return List<NetworkAllConnectResponse>
     */
    List<NetworkAllConnectResponse> connect(ConnectRequest connectRequest);

}
