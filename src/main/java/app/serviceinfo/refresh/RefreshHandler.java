/*
 * Drives the periodic refresh on the Looper it is given. Each message posts the shared refresh
 * task and re-sends the same code after a delay chosen by that code, so one message keeps the
 * cycle running.
 */
package app.serviceinfo.refresh;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavatro.ingkee.logger.IKLog;

public class RefreshHandler extends Handler {

  public final ServiceRefresher.State state;

  public RefreshHandler(ServiceRefresher.State state, Looper looper) {
    super(looper);
    this.state = state;
  }

  @Override
  public void handleMessage(Message msg) {
    final int what = msg.what;

    final long newDelay;
    // Code 0 gives 3 s, code 2 gives 20 s, and any other code, such as 1 from ThrottleCallback,
    // gives 10 minutes.
    if (what == 0) {
      newDelay = 3 * 1000;
    } else if (what == 2) {
      newDelay = 20 * 1000;
    } else {
      newDelay = 10 * 60 * 1000;
    }

    // The log line appears only when the interval actually changes.
    if (this.state.intervalMs != newDelay) {
      this.state.intervalMs = newDelay;

      final long s = newDelay / 1000;
      IKLog.i("ServiceInfo", String.format("当前Service更新频率 = %s s", s));
    }

    final Runnable refreshTask = state.refreshTask;
    post(refreshTask);

    sendEmptyMessageDelayed(what, newDelay);
  }
}
