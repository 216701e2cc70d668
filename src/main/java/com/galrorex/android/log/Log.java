/*
 * Static logging front end that sends each message to every registered output. A shared LogLevel
 * mask gates each call first. Each output's own mask is then checked, so a message reaches an
 * output only when both masks enable its level. v, d, i, w, e and wtf map to trace, debug, info,
 * warn, error and fatal.
 */
package com.galrorex.android.log;

import java.util.HashSet;
import java.util.Set;

public final class Log {

    /**
     * A HashSet, so registering the same instance twice has no effect and makes addLogOutput
     * return false; iteration order is unspecified.
     */
    private static Set<LogOutputBase> outputs = new HashSet<LogOutputBase>();
    private static LogLevel logLevel = new LogLevel();

    public static LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Add new output instance to the logger
     * @param o LogOutputBase instance
     * @return true if addition to underlying set was successful.
     */
    public static boolean addLogOutput(LogOutputBase o) {
        return outputs.add(o);
    }

    public static void v(String tag, String msg) {
        log(LogLevel.LOG_TRACE, tag, msg, null);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(LogLevel.LOG_TRACE, tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        log(LogLevel.LOG_DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(LogLevel.LOG_DEBUG, tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        log(LogLevel.LOG_INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(LogLevel.LOG_INFO, tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        log(LogLevel.LOG_WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(LogLevel.LOG_WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(LogLevel.LOG_ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(LogLevel.LOG_ERROR, tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        log(LogLevel.LOG_FATAL, tag, msg, null);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        log(LogLevel.LOG_FATAL, tag, msg, tr);
    }

    /**
     * Returns at once when no outputs are registered or the global mask lacks the level. For
     * example, the default mask leaves out LOG_DEBUG, so d() writes nothing until debug is enabled
     * on getLogLevel().
     */
    private static void log(int level, String tag, String msg, Throwable err) {
        if (outputs.size() == 0 || !logLevel.isLevelEnabled(level)) {
            return;
        }
        for (LogOutputBase o : outputs) {
            if (o.isLevelEnabled(level)) {
                o.log(level, tag, msg, err);
            }
        }
    }


}
