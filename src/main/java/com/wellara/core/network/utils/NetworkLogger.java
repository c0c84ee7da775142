/*
 * Sends network-layer log messages to IKLog under one fixed tag, at info, warning or error level.
 */
package com.wellara.core.network.utils;

import com.quavatro.ingkee.logger.IKLog;

public class NetworkLogger {
    private static final String TAG = "IKNetwork";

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
