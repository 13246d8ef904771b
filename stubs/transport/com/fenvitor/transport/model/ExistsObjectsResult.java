// Stand-in for the maker's transport SDK: ids (and hashes) of the files the node already holds.
package com.fenvitor.transport.model;

import java.util.Set;

import lombok.Data;

@Data
public class ExistsObjectsResult {

    // 同 key、同大小、同 hash 的对象已存在的文件 id
    private Set<Integer> idSet;

    // 转发器上已有对象的 hash（不论 key）
    private Set<String> hashSet;
}
