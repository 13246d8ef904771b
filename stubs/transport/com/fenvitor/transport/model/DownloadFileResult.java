// Stand-in for the maker's transport SDK: outcome of a download (errorCode "paused" when stopped).
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class DownloadFileResult {

    private boolean successful;

    private String errorCode;

    private String errorMessage;
}
