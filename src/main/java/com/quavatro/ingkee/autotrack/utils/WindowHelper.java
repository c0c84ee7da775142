/*
 * Finds the view behind a click: either a menu item's action view, or a tagged view looked up in
 * the top page's window.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.impl.NewBehaviorMonitorImpl;

public class WindowHelper {

    public static View getClickView(MenuItem item) {
        // Returns null when the item has no action view.
        return item.getActionView();
    }

    /** The view with this tag in the window of the page on top (an activity or a dialog). */
    public static View getClickView(String tag) {
        BehaviorMonitor monitor = AutoTrackManager.getInstance().getBehaviorMonitor();
        // The page is null before auto-track starts or under another monitor type, and then no
        // view is found.
        Object page = monitor instanceof NewBehaviorMonitorImpl ? ((NewBehaviorMonitorImpl) monitor).getTopPage() : null;
        Window window = page instanceof Activity ? ((Activity) page).getWindow() : page instanceof Dialog ? ((Dialog) page).getWindow() : null;
        // Any other page type, such as a non-Dialog object passed to DialogHelper, also yields
        // null.
        return window == null ? null : window.getDecorView().findViewWithTag(tag);
    }
}
