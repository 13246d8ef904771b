/*
 * Holds process-wide settings as mutable public static fields that other code reads and assigns
 * directly, and the private constructor keeps the class from being instantiated. The download root
 * is kept as a template ending in a placeholder, and downloadRoot() returns it with any
 * placeholders stripped.
 */
package com.fenvitor.infra.conf;

import lombok.Data;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

@Data
public class GlobalConfig {

    private GlobalConfig() {

    }

    public static boolean productionEnvironment;

    public static AtomicBoolean asperaEnabled = new AtomicBoolean(false);

    public static AtomicBoolean MD5Check = new AtomicBoolean(false);

    // 传输格式
    public static String transmitFormat;

    public static int transferChannel = 1;

    public static boolean internalTransmit = false;

    // 文件下载根目录
    public static String downloadRoot = isNetDiskMode()?
            Paths.get(System.getProperty("user.home"), "/Documents/XneoNetdisk/{1}").toString() :
            Paths.get(System.getProperty("user.home"), "/Documents/XneoYs/{1}").toString();

    /**
     * mode has no initializer, so it is still null when downloadRoot is first initialized during
     * class loading, and the non-net-disk path is picked; set mode first and then call
     * initDownloadRoot to get the path that matches it.
     */
    public static String mode;
    public static String currentUserId;
    public static String region;

    // 伙伴用户
    public static boolean isPartner = false;

    // 本机可用处理器数量
    public static int availableProcessors = Runtime.getRuntime().availableProcessors();

    // 是否压缩
    public static boolean compress;

    // 单个文件并行上传分片数量
    public static int parallelPerFile = 4;

    // 单个文件并行下载分片数量
    public static int downloadParallelPerFile = 1;
    public static boolean isCompress() {
        return compress;
    }

    public static boolean isNetDiskMode() {
        return "NET_DISK".equals(mode);
    }

    public static String downloadRoot() {
        // A. 路径预处理 - 统一使用正斜杠
        String root = downloadRoot.replace("\\", "/");

        // B.批量移除占位符，支持 {1} 到 {5}
        String[] placeholders = {"{1}/", "{1}", "{2}/", "{2}", "{3}/", "{3}", "{4}/", "{4}", "{5}/", "{5}"};
        // Forms with a trailing slash are removed before the bare placeholder, so
        // /home/u/Documents/D/{1}/x becomes /home/u/Documents/D/x with no doubled slash, while a
        // template ending in {1} keeps its trailing slash.
        for (String placeholder : placeholders) {
            root = root.replace(placeholder, "");
        }
        return root;
    }

    public static String initDownloadRoot() {
        downloadRoot = isNetDiskMode()?
                Paths.get(System.getProperty("user.home"), "/Documents/XneoNetdisk/{1}").toString() :
                Paths.get(System.getProperty("user.home"), "/Documents/XneoYs/{1}").toString();
        return downloadRoot;
    }

    public static boolean isOversea() {
        // Any region other than the string "1" counts as oversea, including a null region.
        return !"1".equals(region);
    }

    public static boolean clearResultZipFile = false;


}
