/*
 * Cursor query for a job group's result files, paged by id.
 */
package com.fenvitor.infra.api.transporter.supports;

import lombok.Data;

@Data
public class ListResultFilesByGroupIdRequest {

    private Long groupId;

    // 游标：只返回 id 大于它的文件，按 id 升序
    private long id;

    private int count;

    public String url(String endpoint) {
        // For example, groupId 7, id 0 and count 100 give
        // "/transporter/result/group?groupId=7&id=0&count=100".
        return endpoint + "/transporter/result/group?groupId=" + groupId + "&id=" + id + "&count=" + count;
    }
}
