/*
 * Bundles a signed upload policy, its target object and the local file for one direct form upload
 * to storage.
 */
package com.fenvitor.infra.storage.supports;

import java.io.File;

import lombok.Data;

/**
 * 按上传策略表单直传对象存储
 */
@Data
public class UploadFileRequest {

    private String host;

    private String accessKeyId;

    private String objectName;

    private String policy;

    private String signature;

    private String expire;

    private String domain;

    private File file;
}
