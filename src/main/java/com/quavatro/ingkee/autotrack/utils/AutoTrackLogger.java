/*
 * Routes all lines under the tag AutoTrack, except the two-argument i, which takes the caller's
 * tag; warnings, errors and stack traces pass through whatever the debug flag says.
 */
package com.quavatro.ingkee.autotrack.utils;

import com.quavatro.ingkee.autotrack.AutoTrackConstants;
import com.quavatro.ingkee.logger.IKLog;

/** Auto-track's log lines through IKLog; debug and info only in debug mode. */
public class AutoTrackLogger {
    private static final String TAG = "AutoTrack";

    public static void d(String msg) {
        if (AutoTrackConstants.isDebug) {
            IKLog.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (AutoTrackConstants.isDebug) {
            IKLog.i(tag, msg);
        }
    }

    public static void w(String msg) {
        IKLog.w(TAG, msg);
    }

    public static void e(String msg) {
        IKLog.e(TAG, msg);
    }

    /**
     * The throwable reaches IKLog as a vararg, and IKLog appends its stack trace to the empty
     * message.
     */
    public static void printStackTrace(Throwable e) {
        IKLog.e(TAG, "", e);
    }
}
