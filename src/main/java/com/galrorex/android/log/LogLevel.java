/*
 * Holds a bitmask of enabled log levels, one bit per level, plus a static table of short names
 * used when formatting lines. isLevelEnabled tests bits, the enable methods OR bits in, and
 * setMask replaces the mask. setLevel builds a cumulative mask from a single threshold level.
 * toString lists the enabled levels from the highest set bit downward.
 */
package com.galrorex.android.log;

import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public final class LogLevel {

    public static final int LOG_NONE = 0x0;
    public static final int LOG_ALL = 0xFF;
    public static final int LOG_FATAL = 0x1;
    public static final int LOG_ERROR = 0x2;
    public static final int LOG_WARN = 0x4;
    public static final int LOG_INFO = 0x8;
    public static final int LOG_DEBUG = 0x10;
    public static final int LOG_TRACE = 0x20;

    /**
     * Fatal, error, warn and info make 0x0F, leaving debug and trace off.
     */
    public static final int LOG_DEFAULT = LOG_FATAL | LOG_ERROR | LOG_WARN | LOG_INFO;

    /**
     * Static and public; setLevelNames replaces the whole map, which changes getShortString for
     * every instance and every output.
     */
    public static HashMap<Integer, String> short_names = new HashMap<Integer, String>();

    static {
        short_names.put(LOG_NONE, "NONE");
        short_names.put(LOG_ALL, "ALL");
        short_names.put(LOG_FATAL, "F");
        short_names.put(LOG_ERROR, "E");
        short_names.put(LOG_WARN, "W");
        short_names.put(LOG_INFO, "I");
        short_names.put(LOG_DEBUG, "D");
        short_names.put(LOG_TRACE, "T");
    }

    /**
     * volatile, so a mask written on one thread is seen by loggers on others.
     */
    private volatile int log_mask = LOG_DEFAULT;

    /**
     * Every bit of level must be set, so a combined value tests all its bits, and LOG_NONE (0)
     * always gives true. For example, mask 0x0F with LOG_DEBUG: 0x0F & 0x10 = 0, which is not
     * 0x10, so false.
     */
    public boolean isLevelEnabled(int level) {
        return (log_mask & level) == level;
    }

    public boolean isFatalEnabled()   { return isLevelEnabled(LOG_FATAL); }

    public boolean isErrorEnabled()   { return isLevelEnabled(LOG_ERROR); }

    public boolean isWarningEnabled() { return isLevelEnabled(LOG_WARN); }

    public boolean isInfoEnabled()    { return isLevelEnabled(LOG_INFO); }

    public boolean isDebugEnabled()   { return isLevelEnabled(LOG_DEBUG); }

    public boolean isTraceEnabled()   { return isLevelEnabled(LOG_TRACE); }

    public void enableFatal()   { log_mask |= LOG_FATAL; }

    public void enableError()   { log_mask |= LOG_ERROR; }

    public void enableWarning() { log_mask |= LOG_WARN; }

    public void enableInfo()    { log_mask |= LOG_INFO; }

    public void enableDebug()   { log_mask |= LOG_DEBUG; }

    public void enableTrace()   { log_mask |= LOG_TRACE; }


    public int getMask() {
        return log_mask;
    }

    public void setMask(int mask) {
        this.log_mask = mask;
    }

    /**
     * Cases fall through, so a level enables itself and every more severe level. For example,
     * setLevel(LOG_INFO) gives 0x08|0x04|0x02|0x01 = 0x0F. Any value that is not a case, including
     * LOG_NONE or a combined mask, leaves the mask 0 and disables everything.
     */
    public void setLevel(int level){
        int mask = 0x0;
        switch (level){
            case LOG_ALL:
                mask = LOG_ALL;
                break;
            case LOG_TRACE:
                mask |= LOG_TRACE;
            case LOG_DEBUG:
                mask |= LOG_DEBUG;
            case LOG_INFO:
                mask |= LOG_INFO;
            case LOG_WARN:
                mask |= LOG_WARN;
            case LOG_ERROR:
                mask |= LOG_ERROR;
            case LOG_FATAL:
                mask |= LOG_FATAL;
                break;
        }
        this.log_mask = mask;
    }

    @Override
    public String toString(){
        String text = this.getClass().getSimpleName();
        // The highest set bit picks the start case, and fall-through appends each lower level.
        // Mask 0x0F gives highest bit 0x08 and the text "LogLevel I W E F". Mask 0 gives
        // highestOneBit 0, so "LogLevel NONE". A highest bit above 0x20 that is not exactly 0xFF
        // hits default and prints only the class name.
        switch (log_mask == LOG_ALL ? LOG_ALL : Integer.highestOneBit(log_mask)){
            case LOG_ALL:
                text += " " + getShortString(LOG_ALL);
                break;
            case LOG_TRACE:
                text += " " + getShortString(LOG_TRACE);
            case LOG_DEBUG:
                text += " " + getShortString(LOG_DEBUG);
            case LOG_INFO:
                text += " " + getShortString(LOG_INFO);
            case LOG_WARN:
                text += " " + getShortString(LOG_WARN);
            case LOG_ERROR:
                text += " " + getShortString(LOG_ERROR);
            case LOG_FATAL:
                text += " " + getShortString(LOG_FATAL);
                break;
            case LOG_NONE:
                text += " " + getShortString(LOG_NONE);
            default:
                break;
        }
        return text;
    }

    public static void setLevelNames(HashMap<Integer, String> names){
        short_names = names;
    }
    /**
     * Codes missing from the table, such as combined masks, give "N/A".
     */
    public static String getShortString(int level){

        return short_names.containsKey(level) ?
                short_names.get(level) : "N/A";
    }



}
