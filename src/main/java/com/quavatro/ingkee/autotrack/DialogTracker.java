/*
 * Static hooks that log the class name of a dialog or dialog fragment and pass its show or dismiss
 * to DialogHelper. Plain dialogs and dialog fragments go through the same two helper calls. Every
 * hook calls getClass on its argument, so none accepts null.
 */
package com.quavatro.ingkee.autotrack;

import com.quavatro.ingkee.autotrack.monitor.utils.DialogHelper;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

public class DialogTracker {
    private static final String TAG = "DialogTracker";

    public static void trackDialogDismiss(Object obj) {
        AutoTrackLogger.i(TAG, "---trackDialogDismiss--" + obj.getClass().getName());
        DialogHelper.getInstance().dismissDialog(obj);
    }

    public static void trackDialogFragmentDismiss(Object obj) {
        AutoTrackLogger.i(TAG, "---trackDialogFragmentDismiss--" + obj.getClass().getName());
        DialogHelper.getInstance().dismissDialog(obj);
    }

    public static void trackDialogFragmentShow(Object obj) {
        AutoTrackLogger.i(TAG, "---trackDialogFragmentShow--" + obj.getClass().getName());
        DialogHelper.getInstance().showDialog(obj);
    }

    public static void trackDialogShow(Object obj) {
        AutoTrackLogger.i(TAG, "---trackDialogShow--" + obj.getClass().getName());
        DialogHelper.getInstance().showDialog(obj);
    }
}
