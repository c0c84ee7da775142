/*
 * Stand-in for the device-id SDK's entry point (cn.shuzilm.core, a vendor AAR that no registry serves). It
 * asks no server: it hands out no id until a test's own call to setIds gives one, and then answers each query
 * with it on the caller's thread. Settings are accepted (0, success) and change nothing.
 */
package cn.shuzilm.core;

import android.content.Context;

public final class Main {
    private static volatile String queryId;
    private static volatile String openAnmsId;

    private Main() {
    }

    /** Stand-in only: the ids that later queries hand out (null for none). */
    public static void setIds(String smid, String oaid) {
        queryId = smid;
        openAnmsId = oaid;
    }

    public static void init(Context context, String key) {
    }

    public static int setConfig(String key, String value) {
        return 0;
    }

    public static void getQueryID(Context context, String channel, String message, int type, Listener listener) {
        if (queryId != null) {
            listener.handler(queryId);
        }
    }

    public static void getOpenAnmsID(Context context, Listener listener) {
        if (openAnmsId != null) {
            listener.handler(openAnmsId);
        }
    }
}
