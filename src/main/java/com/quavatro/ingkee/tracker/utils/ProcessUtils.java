/*
 * Looks up this process's name, directly on API 28 and up, and otherwise by matching this pid in
 * the list of running app processes.
 */
package com.quavatro.ingkee.tracker.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ProcessUtils {

    /** The name of this process, or null when it cannot be found. */
    public static String getCurrentProcessName(Context context) {
        // Application.getProcessName exists only from API 28, so older devices need the
        // ActivityManager lookup below.
        if (Build.VERSION.SDK_INT >= 28) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null process list, or one without this pid, falls through to null.
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
