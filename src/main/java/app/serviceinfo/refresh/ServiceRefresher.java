/*
 * Holds the mutable state shared by the refresh handler, the task and the throttle callback. The
 * constructor binds one RefreshTask and one main-looper RefreshHandler to this State, so handler
 * messages run on the main thread.
 */
package app.serviceinfo.refresh;

import android.os.Handler;
import android.os.Looper;

public interface ServiceRefresher {

  class State implements ServiceRefresher {
    public Refreshable listener;
    public volatile boolean throttled;
    public volatile long startTime;
    public volatile long intervalMs;
    public final Runnable refreshTask;
    public final Handler handler;

    public State() {
      this.throttled = false;
      this.startTime = 0L;
      this.intervalMs = 0L;
      final State state = this;
      this.refreshTask = new RefreshTask(state);
      this.handler = new RefreshHandler(this, Looper.getMainLooper());
    }
  }
}
