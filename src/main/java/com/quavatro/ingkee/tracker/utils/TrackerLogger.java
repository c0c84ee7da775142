/*
 * There is one static method per log level, verbose through error, and each passes its message on
 * unchanged.
 */
package com.quavatro.ingkee.tracker.utils;

import com.quavatro.ingkee.logger.IKLog;

/** The tracker's log lines, written through IKLog under the tag "iktracker". */
public class TrackerLogger {
    /**
     * Changing this tag moves every tracker log line to a different log filter.
     */
    private static final String TAG = "iktracker";

    public static void v(String msg) {
        IKLog.v(TAG, msg);
    }

    public static void d(String msg) {
        IKLog.d(TAG, msg);
    }

    public static void i(String msg) {
        IKLog.i(TAG, msg);
    }

    public static void w(String msg) {
        IKLog.w(TAG, msg);
    }

    public static void e(String msg) {
        IKLog.e(TAG, msg);
    }
}
