package com.quavatro.ingkee.autotrack.utils;

import android.content.Context;

import com.quavatro.ingkee.tracker.utils.ProcessUtils;

public class AppUtils {

    /** The main process carries the package's name. */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(ProcessUtils.getCurrentProcessName(context));
    }
}
