/*
 * Derives file names from paths and picks target paths that do not clash: a unique name with a
 * numbered suffix, and a temp path beside the target tagged with the download's id.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.web.repository.entity.DownloadFileBean;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;

public class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * 带扩展名的文件名，"C:\a\scene.c4d" -> "scene.c4d"（两种分隔符都认）
     */
    public static String fileName(String path) {
        return FilenameUtils.getName(path);
    }

    /**
     * 不带扩展名的文件名，"C:/a/scene.c4d" -> "scene"
     */
    public static String baseName(String path) {
        return FilenameUtils.getBaseName(path);
    }

    /**
     * 目标已存在时依次尝试 "name (1).ext"、"name (2).ext" ... 直到不存在
     */
    public static Path generateUniqueName(String target) {
        Path path = Paths.get(target);
        String name = path.getFileName().toString();
        String base = FilenameUtils.getBaseName(name);
        String ext = FilenameUtils.getExtension(name);
        // Each candidate is built from the original base name. So if "scene.c4d" and "scene
        // (1).c4d" both exist, the result is "scene (2).c4d", never "scene (1) (1).c4d". A name
        // with no extension becomes "notes (1)".
        for (int i = 1; Files.exists(path); i++) {
            path = path.resolveSibling(base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
        }
        return path;
    }

    /**
     * 下载临时文件，与目标同目录（解压时以其所在目录为输出目录）
     */
    public static Path downloadTmpPath(DownloadFileBean downloadFileBean, Path target) {
        // A target "a.zip" for file 42 gives "a.zip.42.download" in the same folder, so two files
        // with the same target name still get different temp files.
        return target.resolveSibling(target.getFileName() + "." + downloadFileBean.getId() + ".download");
    }
}
