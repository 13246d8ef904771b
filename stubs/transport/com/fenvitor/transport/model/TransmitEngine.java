// Stand-in for the maker's transport SDK: upload engine.
package com.fenvitor.transport.model;

public enum TransmitEngine {
    // 经转发器 HTTP 分片上传
    HTTP,
    // 调用本机 ascp
    ASPERA
}
