/*
 * Maps the policy.json release manifest to a list of files, each paired with its expected MD5
 * digest.
 */
package com.fenvitor.infra.updater;

import java.util.List;

import lombok.Data;

/**
 * 发布文件清单 policy.json
 */
@Data
public class Policy {

    private List<File> files;

    @Data
    public static class File {

        /**
         * 相对 policy.json 的路径
         */
        private String path;

        private String md5;
    }
}
