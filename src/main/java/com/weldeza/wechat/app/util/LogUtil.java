package com.weldeza.wechat.app.util;

/**
 * Log utility class
 *  日志工具类，当前所有方法均不输出日志
 */
public class LogUtil {

    /**
     * Log information with default tag (no-op)
     *
     * @param msg Message to log
     */
    public static void logInfo(String msg) {
    }

    /**
     * Log message with custom tag (no-op)
     *
     * @param tag Log tag
     * @param msg Message to log
     */
    public static void logTagged(String tag, String msg) {
    }

    /**
     * Log error message with default tag (no-op)
     *
     * @param msg Error message to log
     */
    public static void logError(String msg) {
    }

}
