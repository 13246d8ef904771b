/*
 * Computes a file's MD5 by streaming its bytes, so a large file is never loaded whole.
 */
package com.fenvitor.infra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;

public class MD5Utils {

    private MD5Utils() {
    }

    /**
     * 文件内容的 MD5，小写十六进制
     */
    public static String calc(Path path) throws IOException {
        // try-with-resources closes the stream even when reading fails, and any IOException
        // reaches the caller.
        try (InputStream in = Files.newInputStream(path)) {
            return DigestUtils.md5Hex(in);
        }
    }
}
