/*
 * Logs each uncaught exception of a tracker thread as one error line holding the thread, the
 * throwable and its stack trace; nothing else is done with it.
 */
package app.tracker;

import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.Arrays;

public final class TrackerExceptionHandler implements Thread.UncaughtExceptionHandler {

  public static final TrackerExceptionHandler INSTANCE = new TrackerExceptionHandler();

  public final void uncaughtException(Thread t, Throwable e) {
    // 只读取，不使用
    int status = Trackers.DEFAULT_STATUS;

    Object[] args = new Object[]{t, e, Arrays.toString(e.getStackTrace())};
    // Arrays.copyOf passes the same three values as varargs, filling the three %s slots in order.
    String format = String.format("Thread: %s, Throwable: %s, StackTrack: %s", Arrays.copyOf(args, args.length));
    TrackerLogger.e(format);
  }

}
