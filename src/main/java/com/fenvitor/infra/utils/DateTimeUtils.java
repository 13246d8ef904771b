/*
 * Converts between epoch milliseconds and local date-time text in two fixed patterns, using the
 * system default zone in both directions, and renders durations as clock text. The formatters are
 * immutable and shared, so these static methods can be called from any thread.
 */
package com.fenvitor.infra.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

public class DateTimeUtils {

    private static final DateTimeFormatter FORMAT_19 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FORMAT_23 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private DateTimeUtils() {
    }

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String currDateTime19() {
        return LocalDateTime.now().format(FORMAT_19);
    }

    /**
     * 毫秒时间戳转 yyyy-MM-dd HH:mm:ss，空值或 0 返回空串
     */
    public static String timestampFormat19(Long timestamp) {
        return format(timestamp, FORMAT_19);
    }

    /**
     * 毫秒时间戳转 yyyy-MM-dd HH:mm:ss.SSS，空值或 0 返回空串
     */
    public static String timestampFormat23(Long timestamp) {
        return format(timestamp, FORMAT_23);
    }

    static String format(Long timestamp, DateTimeFormatter formatter) {
        // Zero is treated like null, so the epoch instant itself formats to an empty string.
        if (timestamp == null || timestamp == 0) {
            return "";
        }
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).format(formatter);
    }

    /**
     * yyyy-MM-dd HH:mm:ss 转毫秒时间戳，空串返回 0
     */
    public static long timestamp(String dateTime) {
        if (StringUtils.isBlank(dateTime)) {
            return 0L;
        }
        // The text must match yyyy-MM-dd HH:mm:ss exactly, or LocalDateTime.parse throws. It is
        // read in the system default zone, the same zone format uses.
        return LocalDateTime.parse(dateTime, FORMAT_19).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * 秒数转 HH:mm:ss，小时可超过 24
     */
    public static String secondsFormat(long seconds) {
        // For example, 3725 becomes "01:02:05", and 90000 becomes "25:00:00" because hours are not
        // wrapped.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
