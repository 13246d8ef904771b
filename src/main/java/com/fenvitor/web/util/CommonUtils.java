/*
 * Holds a static helper that deletes a directory tree with java.nio. It walks every path under the
 * directory and deletes them deepest first.
 */
package com.fenvitor.web.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonUtils {

    private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

    private CommonUtils() {
    }

    /**
     * 递归删除目录（先删子项再删目录），目录为空或不存在时不做任何事，失败只记日志
     */
    public static void deleteDirectoryNIO(Path dir) {
        if (dir == null || !Files.exists(dir)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // A parent path sorts before its children, so reversing the order puts children first.
            // For example, dir/a/b.txt is deleted before dir/a, and dir/a before dir. The first
            // failed delete ends the loop and leaves the rest in place.
            for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        } catch (IOException e) {
            log.error("delete directory {} error", dir, e);
        }
    }
}
