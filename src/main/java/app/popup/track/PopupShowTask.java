/*
 * Runs after a popup is shown and turns it into tracked state: it builds a PopupWindowInfo for the
 * popup, starts click scanning over its views and stores both as one bundle in the tracer's
 * activeTraces. The tracer's show listener posts this task with the popup, the tracer, the show
 * time reported by the event, the popup's content view and a weak reference to the popup. After
 * the bundle is stored, the popup and its view are handed to PopupTextTask on the tracer's
 * background executor.
 */
package app.popup.track;

import android.os.SystemClock;
import android.view.View;
import android.widget.PopupWindow;

import com.wellara.behaviortrace.models.PopupWindowInfo;
import com.wellara.behaviortrace.utils.ViewUtilsKt;

import app.trace.util.ClickScanListeners;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingDeque;

import trace.behavior.ClassNameProvider;
import trace.behavior.ClickTrackingDelegate;
import trace.behavior.LabelProvider;

public final class PopupShowTask implements Runnable {
  public final long timestamp;   //show 时间
  /**
   * The popup's content view as passed by onPopupShown; it is the root scanned for clicks and is
   * also handed to PopupTextTask.
   */
  public final View anchorView;
  public final PopupWindow popupWindow;
  public final WeakReference weakWindow;
  public final PopupWindowTracer tracer;

  public PopupShowTask(
    PopupWindow popupWindow,
    PopupWindowTracer popupWindowTracer,
    long timestamp,
    View anchorView,
    WeakReference weakWindow) {
    super();
    this.popupWindow = popupWindow;
    this.tracer = popupWindowTracer;
    this.timestamp = timestamp;
    this.anchorView = anchorView;
    this.weakWindow = weakWindow;
  }

  @Override
  public final void run() {
    PopupWindow window = this.popupWindow;
    PopupWindowTracer tracer = this.tracer;
    long time = this.timestamp;
    View anchor = this.anchorView;
    WeakReference windowRef = this.weakWindow;
    // Every captured value must be non-null; a null one throws here before any state is built.
    Intrinsics.checkNotNullParameter(window, "$popupWindow");
    Intrinsics.checkNotNullParameter(tracer, "this$0");
    Intrinsics.checkNotNullParameter(anchor, "$this_apply");
    Intrinsics.checkNotNullParameter(windowRef, "$weakWindow");
    // A popup implementing ClassNameProvider supplies its own class name; any other popup reports
    // its runtime class name.
    String clazz =
      (window instanceof ClassNameProvider ? ((ClassNameProvider) window).getClassName() : window.getClass().getName());
    // Read when the posted task actually runs, so it can be later than the event time held in
    // time.
    long showTime = SystemClock.uptimeMillis();
    LabelProvider labelProvider;
    if (window instanceof LabelProvider) {
      labelProvider = (LabelProvider) window;
    } else {
      labelProvider = null;
    }
    String label = labelProvider == null ? null : labelProvider.getLabel();
    long rootId = tracer.activityInfo.getRootId();
    Intrinsics.checkNotNullExpressionValue(clazz, "if (popupWindow is OriginClassName) popupWindow.getClassName() else popupWindow::class.java.name");
    PopupWindowInfo windowInfo = new PopupWindowInfo(
      clazz,
      time,
      showTime,
      "",
      -1L, 0L,
      Collections.emptyList(),
      rootId,
      label
    );
    // Filled by the scan callback as delegates are created; onPopupHidden and release walk it to
    // restore each delegate.
    LinkedBlockingDeque<ClickTrackingDelegate> clickCounters = new LinkedBlockingDeque<>();
    ClickScanListeners scanListeners =
      ViewUtilsKt.childrenClick(anchor,
        delegate -> {
          clickCounters.add(delegate);
          return Unit.INSTANCE;
        },
        () -> {
          // Scanning goes on only while the popup is still reachable and showing.
          PopupWindow shown = (PopupWindow) windowRef.get();
          return shown != null && shown.isShowing();
        },
        new PopupClickListener(windowRef, tracer, time));   //创建所有的 PopupWindow View 下的 ClickTrace

    // Stored only after scanning has started, so the bundle already holds the scan handle that
    // onPopupHidden and release unregister.
    tracer.activeTraces.put(window, new PopupWindowTracer.PopupWindowTraceBundle(windowInfo, clickCounters, scanListeners));
    tracer.backgroundExecutor.execute(
      new PopupTextTask(tracer, window, anchor));
  }
}
