/*
 * Every public method funnels into log, which filters by level, notifies the listener, builds the
 * text with the stack traces of Throwable arguments, and sends it to logcat and the file. The file
 * and the shared writer are guarded by lock. config and listener are volatile and read once per
 * call, so a concurrent init cannot split one line across two configs. init closes the open file,
 * so the next write reopens it under the new settings.
 */
package com.quavatro.ingkee.logger;

import android.app.Application;
import android.util.Log;

import com.quavatro.ingkee.logger.config.IKLogConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: lines at or above the configured level go to logcat when showLog is set, to a
 * file a day in logPath (named with namePreFix, all of them bounded by maxLogSize together), and to
 * the listener. Before init, lines go to logcat only.
 */
public final class IKLog {
    private static final String DEFAULT_TAG = "IKLog";
    /**
     * Both arrays are indexed by level 0 to 4.
     */
    private static final char[] LEVEL_NAMES = {'V', 'D', 'I', 'W', 'E'};
    private static final int[] LOGCAT_PRIORITIES = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};

    /** Told of each line that is logged, before and after it is written. */
    public interface LogListener {
        void beforeLog(int level, String message, Object... args);

        void afterLog(int level, String message, Object... args);
    }

    private static final Object lock = new Object();
    private static volatile IKLogConfig config;
    private static volatile LogListener listener;
    /**
     * The file the writer is open on, guarded by lock; each line's file is compared with it to
     * detect a new day or a new prefix.
     */
    private static File currentFile;
    private static Writer writer;

    private IKLog() {
    }

    public static void init(Application application, IKLogConfig logConfig, LogListener logListener) {
        synchronized (lock) {
            closeWriter();
            config = logConfig;
            listener = logListener;
        }
    }

    public static IKLogConfig getLoggerConfig() {
        return config;
    }

    /** Writes the buffered lines to the log file. */
    public static void flush() {
        synchronized (lock) {
            if (writer != null) {
                try {
                    writer.flush();
                } catch (IOException e) {
                    Log.w(DEFAULT_TAG, "flush failed", e);
                }
            }
        }
    }

    public static void v(String msg) {
        log(0, DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg, Object... args) {
        log(0, tag, msg, args);
    }

    public static void d(String msg) {
        log(1, DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg, Object... args) {
        log(1, tag, msg, args);
    }

    public static void i(String msg) {
        log(2, DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg, Object... args) {
        log(2, tag, msg, args);
    }

    public static void w(String msg) {
        log(3, DEFAULT_TAG, msg);
    }

    /**
     * The Throwable travels in args, where log appends its stack trace.
     */
    public static void w(String msg, Throwable t) {
        log(3, DEFAULT_TAG, msg, t);
    }

    public static void w(String tag, String msg, Object... args) {
        log(3, tag, msg, args);
    }

    public static void e(String msg) {
        log(4, DEFAULT_TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        log(4, DEFAULT_TAG, msg, t);
    }

    public static void e(String tag, String msg, Object... args) {
        log(4, tag, msg, args);
    }

    private static void log(int level, String tag, String msg, Object... args) {
        IKLogConfig logConfig = config;
        // Before init every level passes; after init, levels below logLevel are dropped, so
        // logLevel 2 drops v and d.
        if (logConfig != null && level < logConfig.logLevel) {
            return;
        }
        LogListener logListener = listener;
        if (logListener != null) {
            logListener.beforeLog(level, msg, args);
        }
        // Only Throwable arguments change the text, each adding a newline and its stack trace; a
        // null msg becomes "null".
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                text.append('\n').append(Log.getStackTraceString((Throwable) arg));
            }
        }
        // Without a config, logcat is the only output.
        if (logConfig == null || logConfig.showLog) {
            Log.println(LOGCAT_PRIORITIES[level], tag, text.toString());
        }
        if (logConfig != null && logConfig.logPath != null) {
            write(logConfig, level, tag, text.toString());
        }
        if (logListener != null) {
            logListener.afterLog(level, msg, args);
        }
    }

    private static void write(IKLogConfig logConfig, int level, String tag, String text) {
        Date now = new Date();
        // Each line carries a timestamp to the millisecond, a level letter and the tag, for
        // example "W/Net: text" after the time.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                + ' ' + LEVEL_NAMES[level] + '/' + tag + ": " + text + '\n';
        // One file per calendar day, named prefix_yyyyMMdd.log, so the first line after midnight
        // switches files.
        File file = new File(logConfig.logPath,
                logConfig.namePreFix + '_' + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        synchronized (lock) {
            try {
                // The writer reopens when the day's file differs from the open one or when the
                // file already exceeds maxLogSize; file.length does not count bytes still held in
                // the BufferedWriter.
                if (!file.equals(currentFile) || (logConfig.maxLogSize > 0 && file.length() > logConfig.maxLogSize)) {
                    closeWriter();
                    file.getParentFile().mkdirs();
                    // a file that alone outgrows the bound starts over
                    boolean append = logConfig.maxLogSize <= 0 || file.length() <= logConfig.maxLogSize;
                    // append false truncates the file: with maxLogSize 1000, a 1200-byte file
                    // restarts empty.
                    writer = new BufferedWriter(new FileWriter(file, append));
                    currentFile = file;
                    // Trimming runs only when the writer reopens, not on every line.
                    trim(logConfig, file);
                }
                writer.write(line);
                // Errors are flushed at once so they reach disk; lower levels stay buffered until
                // flush, a reopen or an error line.
                if (level >= 4) {
                    writer.flush();
                }
            } catch (IOException e) {
                Log.w(DEFAULT_TAG, "write failed", e);
                // Dropping the writer makes the next line reopen the file.
                closeWriter();
            }
        }
    }

    /** Deletes the oldest log files while all of them together hold more than maxLogSize. */
    private static void trim(IKLogConfig logConfig, File current) {
        // Only files with this prefix, other than the current one, are candidates, so the current
        // file is never deleted.
        File[] files = current.getParentFile().listFiles((dir, name) ->
                name.startsWith(logConfig.namePreFix + '_') && !name.equals(current.getName()));
        if (files == null || logConfig.maxLogSize <= 0) {
            return;
        }
        // Oldest first, by modification time.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = current.length();
        for (File file : files) {
            total += file.length();
        }
        // Example: with maxLogSize 1000, a current file of 400 bytes and others of 300, 300 and
        // 200 from oldest to newest, the total is 1200; deleting the oldest brings it to 900, and
        // the loop stops.
        for (int i = 0; i < files.length && total > logConfig.maxLogSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
                // the file is left as it is
            }
            writer = null;
            // Clearing currentFile makes the next write reopen the file, even when it is the same
            // one.
            currentFile = null;
        }
    }
}
