/*
 * Adds the anchor view's text to a popup that is already being traced, then republishes the
 * active-window snapshot and a show event. If the tracer no longer holds the popup, run does
 * nothing.
 */
package app.popup.track

import android.view.View
import android.widget.PopupWindow
import com.wellara.behaviortrace.models.PopupWindowShowEvent
import com.wellara.behaviortrace.utils.findViewText
import trace.behavior.EventDispatcher

internal class PopupTextTask(
  private val owner: PopupWindowTracer,
  private val popupWindow: PopupWindow,
  private val anchorView: View
) : Runnable {
  override fun run() {
    val oldActiveTrace = owner.activeTraces[popupWindow]
    if (oldActiveTrace != null) {
      val newWindowInfo = oldActiveTrace.windowInfo.copy(
        viewText = anchorView.findViewText()
      )
      owner.activeTraces[popupWindow] = PopupWindowTracer.PopupWindowTraceBundle.copy(
        oldActiveTrace, newWindowInfo, null, null, 6
      )
      owner.activeWindowsSubject.onNext(PopupWindowTracer.snapshotActiveInfos(owner))
      // The event carries the current time, the popup's original show time and details of the
      // owning activity.
      EventDispatcher.dispatchEvent(PopupWindowShowEvent(
        System.currentTimeMillis(),
        newWindowInfo.showTime,
        newWindowInfo.name,
        owner.activityInfo.createTime,
        owner.activityInfo.rootId,
        owner.activityInfo.name,
        newWindowInfo.extraInfo
      ))
    }
  }
}
