// Stand-in for the maker's transport SDK: asks which files the node already holds.
package com.fenvitor.transport.model;

import java.util.List;

import lombok.Data;

@Data
public class ExistsObjectsRequest {

    private List<Meta> metaList;
}
