/*
 * Query for the contents of one result directory; url() puts all four fields into the query string
 * unencoded.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class ListResultFilesRequest {

    // 结果目录 id
    private Long id;

    private int count;

    // 1 时返回预签名地址
    private int preSignedUrl;

    private int type;

    public String url(String endpoint) {
        // For example, id 5, count 50, preSignedUrl 1 and type 0 give
        // "...sub?id=5&count=50&preSignedUrl=1&type=0".
        return endpoint + "/transporter/result/sub?id=" + id + "&count=" + count + "&preSignedUrl=" + preSignedUrl + "&type=" + type;
    }
}
