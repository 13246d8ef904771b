/*
 * Process-wide references that Application.start assigns from the Spring context, used by classes
 * the container does not manage. Each field is null until that assignment runs, so code reaching
 * them earlier sees null. The token is assigned at startup and reassigned by AuthTokenProvider on
 * each call, so readers get whichever value was written last.
 */
package com.fenvitor.infra.constant;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvitor.infra.api.hippo.HippoApi;
import com.fenvitor.infra.api.support.IdentityInformationHolder;
import com.fenvitor.infra.api.transporter.TransporterApi;
import com.fenvitor.infra.api.xneo.XneoApi;
import com.fenvitor.infra.api.xneoconsole.XneoConsoleApi;
import com.fenvitor.infra.utils.TransporterSelector;
import com.fenvitor.web.manager.IDownloadManager;

/**
 * 进程内共享对象，启动时由 Application 从容器中取出并赋值，供非 Spring 管理的类使用
 */
public class StaticObjects {

    private StaticObjects() {

    }

    // 当前用户的 x-auth-token
    public static String authToken;

    public static HippoApi hippoApi;

    public static XneoApi xneoApi;

    public static XneoConsoleApi xneoConsoleApi;

    public static TransporterApi transporterApi;

    public static TransporterSelector transporterSelector;

    public static IdentityInformationHolder identityInformationHolder;

    public static IDownloadManager iDownloadManager;

    public static ObjectMapper objectMapper;
}
