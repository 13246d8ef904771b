// Stand-in for the maker's transport SDK: settings of one client.
package com.fenvitor.transport;

import com.fenvitor.transport.aspera.AsperaConfig;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;

@Data
public class ClientConfiguration {

    // 转发器地址，如 http://127.0.0.1:18083
    private String endpoint;

    private String userAgent;

    // 为 true 时每个分片带 Content-MD5，由转发器校验
    private AtomicBoolean MD5Check = new AtomicBoolean(false);

    private AsperaConfig asperaConfig;

    // 上传分片以 gzip 压缩发送
    private boolean compressEnable;

    // false 时不走系统代理属性（http.proxyHost 等）
    private boolean useSystemPropertyValues;

    // 绝对地址（预签名）下载也走配置的代理
    private boolean enableDownloadProxy;

    private String proxyHost;

    private int proxyPort;
}
