// Stand-in for the maker's transport SDK: asks the state of multipart uploads.
package com.fenvitor.transport.model;

import java.util.List;

import lombok.Data;

@Data
public class StatMultipartRequest {

    // 分片上传 id (uploadId)
    private List<String> ids;
}
