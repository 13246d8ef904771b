// Stand-in for the maker's transport SDK: one local file as the node should hold it.
package com.fenvitor.transport.model;

import lombok.Data;

@Data
public class Meta {

    // 远端 key
    private String key;

    private Integer id;

    private Long size;

    private String hash;

    private String hashType;

    private Long lastModifiedTime;
}
