/*
 * Something that can be started, stopped and asked whether it is running.
 */
package com.quavatro.ingkee.tracker.monitor.base;

public interface Monitor {
    boolean isWorking();

    void startMonitor();

    void stopMonitor();
}
