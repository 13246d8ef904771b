// Stand-in for the maker's transport SDK: settings of the Aspera (ascp) engine.
package com.fenvitor.transport.aspera;

import lombok.Data;

@Data
public class AsperaConfig {

    private String host;

    private String FASPPort;

    private String SSHPort;

    // ascp 日志目录
    private String logPath;

    // ascp 可执行文件
    private String exe;

    // 为空时不设置 ASPERA_SCP_PASS
    private String password;

    private String format;
}
