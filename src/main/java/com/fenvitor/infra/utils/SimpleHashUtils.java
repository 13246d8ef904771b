/*
 * Fills an upload bean's hash from its path, size and modify time, without reading the file's
 * content.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.web.repository.entity.UploadFileBean;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 简单哈希：不读文件内容，由路径、大小和修改时间算出，哈希类型 "1"
 */
public class SimpleHashUtils {

    private SimpleHashUtils() {
    }

    public static void calc(UploadFileBean uploadFileBean) {
        // Path "C:/a.c4d", size 100 and time 5 hash the text "C:/a.c4d|100|5", so a change in any
        // of the three gives a new hash.
        String text = uploadFileBean.getPath() + "|" + uploadFileBean.getSize() + "|" + uploadFileBean.getModifyTime();
        uploadFileBean.setHash(DigestUtils.md5Hex(text));
        uploadFileBean.setHashType("1");
    }
}
