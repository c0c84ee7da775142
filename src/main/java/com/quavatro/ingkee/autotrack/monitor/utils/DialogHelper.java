/*
 * Forwards dialog show and dismiss calls to NewBehaviorMonitorImpl so that dialogs join the open
 * pages; one eagerly created instance serves all callers.
 */
package com.quavatro.ingkee.autotrack.monitor.utils;

import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.impl.NewBehaviorMonitorImpl;

/** A dialog counts as a page: it opens on show and closes on dismiss. */
public class DialogHelper {
    private static final DialogHelper sInstance = new DialogHelper();

    public static DialogHelper getInstance() {
        return sInstance;
    }

    /**
     * The dialog becomes the top page, with the last page opened as its referrer.
     */
    public void showDialog(Object dialog) {
        NewBehaviorMonitorImpl monitor = monitor();
        if (monitor != null) {
            monitor.openPage(dialog);
        }
    }

    public void dismissDialog(Object dialog) {
        NewBehaviorMonitorImpl monitor = monitor();
        if (monitor != null) {
            monitor.closePage(dialog);
        }
    }

    /**
     * Returns null before auto-track starts or when another monitor type is in use, which turns
     * both calls into no-ops.
     */
    private static NewBehaviorMonitorImpl monitor() {
        BehaviorMonitor monitor = AutoTrackManager.getInstance().getBehaviorMonitor();
        return monitor instanceof NewBehaviorMonitorImpl ? (NewBehaviorMonitorImpl) monitor : null;
    }
}
