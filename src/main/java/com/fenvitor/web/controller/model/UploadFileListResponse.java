/*
 * Upload file list that starts out empty rather than null, so other lists can be merged into it
 * right away.
 */
package com.fenvitor.web.controller.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@Schema(name = "上传文件列表返回实体")
public class UploadFileListResponse {

    private List<UploadFileModel> list = new ArrayList<>();

    /**
     * 合并另一个任务的文件列表
     */
    public void add(UploadFileListResponse other) {
        // A null list in the other response is skipped. Entries are appended in their order and
        // duplicates are kept, so merging [a] into [a, b] gives [a, b, a].
        if (other.getList() != null) {
            list.addAll(other.getList());
        }
    }
}
