/*
 * Runs the 7za.exe under the working directory to build archives, and reports success only when
 * the process exits with code 0.
 */
package com.fenvitor.infra.utils;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;

public class CompressUtils {

    private CompressUtils() {
    }


    public static boolean compress(String target, List<String> sourceList) {
        // The arguments are the exe, "a", the target, then every source in order, so two sources
        // make an array of length 5.
        String[] commandLine = new String[sourceList.size() + 3];
        commandLine[0] = Paths.get(PathUtils.workingDir, "7z\\7za.exe").toString();
        commandLine[1] = "a";
        commandLine[2] = target;
        int size = sourceList.size();
        for (int i = 0; i < size; i++) {
            commandLine[i + 3] = sourceList.get(i);
        }
        return ProcessUtils.exec(commandLine) == 0;
    }

    public static boolean compressDirectory(String target, String source) {
        //7za.exe a D:\output.7z "D:\输入目录\*" -r
        String[] commandLine = new String[5];
        commandLine[0] = Paths.get(PathUtils.workingDir, "7z\\7za.exe").toString();
        commandLine[1] = "a";
        commandLine[2] = target;
        // The trailing "*" with -r adds the directory's contents recursively, without the
        // directory itself as the top entry.
        commandLine[3] = source + File.separator + "*";
        commandLine[4] = "-r";
        return ProcessUtils.exec(commandLine) == 0;
    }
}
