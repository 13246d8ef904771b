/*
 * Wraps the release service's list of versions, with one entry per software.
 */
package com.fenvitor.infra.updater;

import java.util.List;

import lombok.Data;

/**
 * 产品发布信息，每个软件一个版本
 */
@Data
public class ReleaseVersionModel {

    private List<ReleaseVersion> softwares;
}
