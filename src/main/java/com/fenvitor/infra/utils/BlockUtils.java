/*
 * Sleeps without forcing callers to handle a checked exception.
 */
package com.fenvitor.infra.utils;

public class BlockUtils {

    private BlockUtils() {
    }

    /**
     * 休眠指定毫秒，被中断时保留中断标记后返回
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Setting the flag again lets callers still see the interruption and react to it.
            Thread.currentThread().interrupt();
        }
    }
}
