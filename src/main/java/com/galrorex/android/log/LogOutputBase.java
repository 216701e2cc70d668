/*
 * Base for log destinations. Each instance owns a separate LogLevel starting at the default mask,
 * which Log checks before calling log.
 */
package com.galrorex.android.log;

public abstract class LogOutputBase {

    private LogLevel logLevel;

    public LogOutputBase() {
        logLevel = new LogLevel();
    }

    public boolean isLevelEnabled(int level) {
        return logLevel.isLevelEnabled(level);
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public abstract void log(int level, String tag, String msg, Throwable err);
}
