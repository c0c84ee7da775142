/*
 * Creates threads for tracker work. Each thread gets the same name and the shared
 * TrackerExceptionHandler, so its uncaught errors are logged instead of reaching the default
 * handler.
 */
package app.tracker;

import com.quavatro.ingkee.tracker.Trackers;

import java.util.concurrent.ThreadFactory;

public final class TrackerThreadFactory implements ThreadFactory {

  public static final TrackerThreadFactory INSTANCE = new TrackerThreadFactory();

  public final Thread newThread(Runnable r) {
    // 只读取，不使用
    int status = Trackers.DEFAULT_STATUS;

    Thread thread = new Thread(r);
    thread.setName("iktracker-thread");
    thread.setUncaughtExceptionHandler(TrackerExceptionHandler.INSTANCE);

    return thread;
  }
}
