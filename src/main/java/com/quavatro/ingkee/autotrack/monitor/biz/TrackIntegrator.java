/*
 * Holds one eagerly created instance that owns a single ClickInterceptorManager; callers reach
 * click handling through getInstance().getClickInterceptorManager().
 */
package com.quavatro.ingkee.autotrack.monitor.biz;

import android.view.View;

import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.impl.NewBehaviorMonitorImpl;

/** Where the ASM click hooks end: hands each tracked click to the behaviour monitor. */
public class TrackIntegrator {
    private static final TrackIntegrator sInstance = new TrackIntegrator();
    private final ClickInterceptorManager mClickInterceptorManager = new ClickInterceptorManager();

    public static TrackIntegrator getInstance() {
        return sInstance;
    }

    public ClickInterceptorManager getClickInterceptorManager() {
        return mClickInterceptorManager;
    }

    public static class ClickInterceptorManager {
        /** Dropped until auto-track has started. */
        public void handleOnClick(View view) {
            BehaviorMonitor monitor = AutoTrackManager.getInstance().getBehaviorMonitor();
            // The instanceof check also rejects null, and a monitor of any other type ignores the
            // click instead of failing.
            if (monitor instanceof NewBehaviorMonitorImpl) {
                ((NewBehaviorMonitorImpl) monitor).onClick(view);
            }
        }
    }
}
