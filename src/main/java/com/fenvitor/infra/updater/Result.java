/*
 * Reply envelope from the release service; its data field carries the version payload.
 */
package com.fenvitor.infra.updater;

import lombok.Data;

/**
 * 发布服务响应
 */
@Data
public class Result {

    private boolean success;

    private String message;

    private ReleaseVersionModel data;
}
