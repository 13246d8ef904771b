/*
 * Formats byte counts in 1024-based units with two decimals, choosing the largest unit the value
 * reaches.
 */
package com.fenvitor.infra.utils;

public class FileSizeUtils {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    private FileSizeUtils() {
    }

    /**
     * 字节数转显示文本，如 1536 -> 1.50KB
     */
    public static String byteCountToDisplaySize(long size) {
        if (size >= GB) {
            return String.format("%.2fGB", size / (double) GB);
        } else if (size >= MB) {
            return String.format("%.2fMB", size / (double) MB);
        } else if (size >= KB) {
            return String.format("%.2fKB", size / (double) KB);
        }
        // Values below 1024 get no decimals: 1023 gives "1023B", while 1048576 gives "1.00MB".
        // String.format uses the default locale, so the decimal mark can differ.
        return size + "B";
    }
}
