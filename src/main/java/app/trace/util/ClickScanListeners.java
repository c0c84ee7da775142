/*
 * Wraps the idle callback that drives a popup's click scan so that it can later be taken off
 * MainThreadIdleMonitor's listeners. Equality, hashing and toString all follow that single
 * callback.
 */
package app.trace.util;

import com.wellara.behaviortrace.traces.MainThreadIdleMonitor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class ClickScanListeners {
  public final Function0<Unit> idleListener;

  public ClickScanListeners(Function0<Unit> idleListener) {
    super();
    Intrinsics.checkNotNullParameter(idleListener, "idleListener");
    this.idleListener = idleListener;
  }

  /**
   * Removes by the stored function reference, so it detaches only this exact callback object; a
   * second call finds nothing left to remove.
   */
  public final void unregister() {
    MainThreadIdleMonitor monitor = MainThreadIdleMonitor.INSTANCE;
    Function0<Unit> idleListener = this.idleListener;
    Intrinsics.checkNotNullParameter(idleListener, "l");
    MainThreadIdleMonitor.idleListeners.remove(idleListener);
  }

  @Override
  public boolean equals(Object object) {
    boolean ret = true;
    if (this != object) {
      if (!(object instanceof ClickScanListeners)) {
        ret = false;
      } else if (!Intrinsics.areEqual(this.idleListener, ((ClickScanListeners) object).idleListener)) {
        ret = false;
      }
    }
    return ret;
  }

  @Override
  public int hashCode() {
    return this.idleListener.hashCode();
  }

  @Override
  public String toString() {
    return "ClickScanListeners(idleListener=" + this.idleListener + ')';
  }
}
