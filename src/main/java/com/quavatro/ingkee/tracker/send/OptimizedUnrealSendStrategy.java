/*
 * Adds two triggers to the scheduled non-real-time sender. Each move of the app to the background
 * submits a BackgroundSendTask, and turning sending on submits an immediate flush of every
 * priority. The listener is registered during the parent's one-time lazy init, and it is called at
 * once if the app is already in the background.
 */
package com.quavatro.ingkee.tracker.send;

import com.quavatro.ingkee.tracker.model.TrackerPriority;

import app.lifecycle.AppStateListener;
import app.lifecycle.AppStateMonitor;
import app.lib.base.tracker.send.BackgroundSendTask;

import java.util.concurrent.ScheduledExecutorService;

public class OptimizedUnrealSendStrategy extends UnrealTimeSendStrategy {
    private static final long MIN_BACKGROUND_SEND_INTERVAL = 3000L;
    private long lastBackgroundSendTime = 0L;

    public OptimizedUnrealSendStrategy(ScheduledExecutorService executorService) {
        super(executorService);
    }

    @Override
    public void doInit() {
        super.doInit();
        final AppStateMonitor appStateMonitor = AppStateMonitor.instance;
        final AppStateListener appStateListener = new AppStateListener() {
            @Override
            public void onForeground() {
                //ignore
            }

            @Override
            public void onBackground() {
                final long current = System.currentTimeMillis();
                // Background events within 3000 ms of the last accepted one are dropped. For
                // example, with the last send at 10000 ms, an event at 12500 ms (gap 2500) is
                // ignored, while one at 13001 ms goes through.
                if (current - lastBackgroundSendTime <= MIN_BACKGROUND_SEND_INTERVAL) {
                    return;
                }
                lastBackgroundSendTime = current;
                mScheduledExecutorService.submit(new BackgroundSendTask(OptimizedUnrealSendStrategy.this));
            }
        };
        appStateMonitor.listeners.add(appStateListener);
        // immediately notify the listener of the current app state
        if (appStateMonitor.isBackground) {
            appStateListener.onBackground();
        } else {
            appStateListener.onForeground();
        }
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        if (enable) {
            // The flush runs on the executor, not on the thread that called setEnable.
            mScheduledExecutorService.submit(() -> sendUnrealTrackData());
        }
    }

    public final void sendUnrealTrackData() {
        for (TrackerPriority trackerPriority : TrackerPriority.values()) {
            if (trackerPriority == null) {
                continue;
            }
            sendUnrealTrackData(trackerPriority);
        }
    }
}
