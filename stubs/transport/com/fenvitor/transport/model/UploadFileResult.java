// Stand-in for the maker's transport SDK: outcome of an upload (errorCode "paused" when stopped).
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class UploadFileResult {

    private boolean successful;

    private String errorCode;

    private String errorMessage;

    // 分片上传 id，putObject 为空
    private String multipartId;

    private String key;
}
