/*
 * Log output that forwards each message, with its throwable, to the android.util.Log call that
 * matches its level. Only the six single-level codes are mapped. LOG_NONE, combined masks and any
 * other value are dropped without output.
 */
package com.galrorex.android.log;

public class LogOutputAndroid extends LogOutputBase {

    @Override
    public void log(int level, String tag, String msg, Throwable err) {
        switch (level){
            case LogLevel.LOG_FATAL:
                android.util.Log.wtf(tag, msg, err);
                break;
            case LogLevel.LOG_ERROR:
                android.util.Log.e(tag, msg, err);
                break;
            case LogLevel.LOG_WARN:
                android.util.Log.w(tag, msg, err);
                break;
            case LogLevel.LOG_INFO:
                android.util.Log.i(tag, msg, err);
                break;
            case LogLevel.LOG_DEBUG:
                android.util.Log.d(tag, msg, err);
                break;
            case LogLevel.LOG_TRACE:
                android.util.Log.v(tag, msg, err);
                break;
            case LogLevel.LOG_NONE:
            default:
                break;
        }
    }
}
