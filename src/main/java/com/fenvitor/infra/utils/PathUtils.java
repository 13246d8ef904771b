/*
 * Builds the local paths the client uses: tools beside the program in the working directory,
 * shared files under the app-data home, and per-user data under {home}/{userId}_COMMON. The
 * data-directory getters create the directories they need on every call, turning IOException into
 * UncheckedIOException. Tool and checkpoint paths are only composed, never created.
 */
package com.fenvitor.infra.utils;

import com.fenvitor.infra.conf.GlobalConfig;
import com.fenvitor.infra.updater.ReleaseVersion;
import com.fenvitor.web.repository.entity.DownloadFileBean;
import com.fenvitor.web.repository.entity.UploadFileBean;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * 本地路径：程序目录（7z、ascp）与 %appdata%/Local/xneo-transporter 下的数据目录
 */
public class PathUtils {

    /**
     * 程序工作目录，7z 与 ascp 随程序放在这里
     */
    public static final String workingDir = System.getProperty("user.dir");

    private PathUtils() {
    }

    /**
     * Reads "appdata" and falls back to "APPDATA". If neither is set, home() passes null to
     * Paths.get, which throws NullPointerException.
     */
    static String appData() {
        String appdata = System.getenv("appdata");
        return appdata != null ? appdata : System.getenv("APPDATA");
    }

    /**
     * %appdata%/Local/xneo-transporter
     */
    static Path home() {
        return Paths.get(appData(), "Local", "xneo-transporter");
    }

    /**
     * 当前用户的数据目录 {home}/{userId}_COMMON
     */
    static Path userHome() {
        // currentUserId is read on every call, so paths follow whichever user is current at that
        // moment; user 12 gives {home}/12_COMMON.
        return home().resolve(GlobalConfig.currentUserId + "_COMMON");
    }

    /**
     * Resolved against user.dir, so this points at the bundled 7za.exe only when the process was
     * started in the program folder.
     */
    public static String sevenZipExe() {
        return Paths.get(workingDir, "7z\\7za.exe").toString();
    }

    public static String ascp() {
        return Paths.get(workingDir, "aspera", "ascp.exe").toString();
    }

    public static String ascpLogPath() {
        // Creates the directory on each call, so the returned path already exists.
        return createDir(userHome().resolve("logs").resolve("aspera")).toString();
    }

    /**
     * 断点文件，目录由传输 SDK 保存时创建
     */
    public static Path checkpointFile(UploadFileBean uploadFileBean) {
        // Task "t1" and file 7 give {userHome}/checkpoint/upload/t1/7.ucp. Uploads and downloads
        // use separate subtrees and extensions, so their checkpoint files never share a path.
        return userHome().resolve("checkpoint").resolve("upload")
                .resolve(uploadFileBean.getTaskId()).resolve(uploadFileBean.getId() + ".ucp");
    }

    public static Path checkpointFile(DownloadFileBean downloadFileBean) {
        return userHome().resolve("checkpoint").resolve("download")
                .resolve(downloadFileBean.getTaskId()).resolve(downloadFileBean.getId() + ".dcp");
    }

    /**
     * 解析任务提交时写入的上传文件清单
     */
    public static Path resolveFiles(String orderNumber) {
        // Order "A100" gives {userHome}/resolve/A100.txt, and the resolve directory is created
        // first.
        return createParent(userHome().resolve("resolve").resolve(orderNumber + ".txt"));
    }

    /**
     * 脚本安装位置，path 以 scripts/ 开头
     */
    public static Path scriptPath(String path) {
        // This resolves under the shared home rather than the per-user directory, so installed
        // scripts are not split by user id.
        return createParent(home().resolve(path));
    }

    /**
     * 脚本更新的下载暂存位置，按软件与版本区分
     */
    public static Path scriptUpdateTmp(ReleaseVersion releaseVersion, String path) {
        // Software 3, version "1.2" and path "scripts/a.py" give {home}/update/3/1.2/scripts/a.py,
        // which keeps staged files from different versions apart.
        return createParent(home().resolve("update").resolve(String.valueOf(releaseVersion.getSoftwareId()))
                .resolve(releaseVersion.getVersion()).resolve(path));
    }

    /**
     * Only the parent directories are created; the file itself is not.
     */
    static Path createParent(Path path) {
        createDir(path.getParent());
        return path;
    }

    static Path createDir(Path dir) {
        try {
            // createDirectories also succeeds when the directory already exists. IOException is
            // rethrown unchecked, so the path getters need no throws clause.
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
