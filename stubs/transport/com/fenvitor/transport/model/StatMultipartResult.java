// Stand-in for the maker's transport SDK: state of multipart uploads; unknown ids are in neither field.
package com.fenvitor.transport.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class StatMultipartResult {

    // 已合并完成的上传 id
    private Set<String> completedSet;

    // 未完成的上传 id -> 已收到的分片号
    private Map<String, List<Integer>> partsMap;
}
