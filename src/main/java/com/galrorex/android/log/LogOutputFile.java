/*
 * Log output that appends one line per message to a file: short level name, timestamp, tag and
 * message, separated by spaces. The file is opened in append mode on each call and closed by
 * try-with-resources. After each write, a file over 32 KiB is renamed to a fixed name in the same
 * directory, so the next call starts a new file.
 */
package com.galrorex.android.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogOutputFile extends LogOutputBase {
    private final File logfile;
    /**
     * SimpleDateFormat is not thread-safe, hence the lock around format below; the pattern has no
     * year.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

    public LogOutputFile(File logfile) {
        this.logfile = logfile;
    }

    @Override
    public void log(int level, String tag, String msg, Throwable err) {
        String level_name = LogLevel.getShortString(level);
        Date date = new Date(System.currentTimeMillis());
        String dates;
        synchronized (dateFormat) {
            dates = dateFormat.format(date);
        }
        try (FileWriter wr = new FileWriter(this.logfile,true)) {
            wr.write(level_name);
            wr.write(" ");
            wr.write(dates);
            wr.write(" ");
            wr.write(tag);
            wr.write(" ");
            // String.valueOf turns a null message into "null" rather than throwing.
            wr.write(String.valueOf(msg));
            wr.write("\n");
            wr.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 32*1024 = 32768 bytes; the size is checked after the write, so a file can end slightly
        // over the limit before it is renamed.
        if (logfile.length() > 32*1024){
            logfile.renameTo(new File(logfile.getParentFile(),"fcdremote.0.log"));
        }
    }
}
