/*
 * Switches the refresh cycle to its slow rate once. The first throttle() clears all pending
 * handler messages and callbacks, schedules message 1 after 10 minutes and records that interval.
 * Later calls do nothing while throttled stays true.
 */
package app.serviceinfo.refresh;

import android.os.Handler;

import com.quavatro.ingkee.logger.IKLog;

public class ThrottleCallback implements Refreshable.Listener2 {
  public final ServiceRefresher.State state;

  public ThrottleCallback(ServiceRefresher.State state) {
    this.state = state;
  }

  public void throttle() {
    if (!this.state.throttled) {
      this.state.throttled = true;
      this.state.handler.removeCallbacksAndMessages(null);
      final Handler handler = state.handler;
      handler.sendEmptyMessageDelayed(1, 10 * 60 * 1000);

      if (this.state.intervalMs != 10 * 60 * 1000) {
        this.state.intervalMs = 10 * 60 * 1000;

        final long s = 10 * 60 * 1000 / 1000;
        IKLog.i("ServiceInfo", String.format("当前Service更新频率 = %s s", s));
      }
    }
  }
}
