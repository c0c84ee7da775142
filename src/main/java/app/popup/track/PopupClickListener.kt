package app.popup.track

import android.view.View
import android.widget.PopupWindow
import behavior.lifecycle.info.change.clickEvent
import com.wellara.behaviortrace.utils.createClickInfo
import java.lang.ref.WeakReference
import trace.behavior.EventDispatcher

/**
 * Records a click in a traced popup, on the background executor: while it shows, on the popup and
 * as a click of the activity; once it is hidden and history is kept, on its latest history record
 * of the same show time.
 */
internal class PopupClickListener(
    private val windowRef: WeakReference<PopupWindow>,
    private val owner: PopupWindowTracer,
    private val showTime: Long
) : (View) -> Unit {

    override fun invoke(view: View) {
        val window = windowRef.get() ?: return
        owner.backgroundExecutor.execute {
            val bundle = owner.activeTraces[window]
            val clickInfo = view.createClickInfo()
            if (bundle != null) {
                val info = bundle.windowInfo.copy(clickInfos = bundle.windowInfo.clickInfos + clickInfo)
                owner.activeTraces[window] = PopupWindowTracer.PopupWindowTraceBundle.copy(bundle, info, null, null, 6)
                owner.activeWindowsSubject.onNext(PopupWindowTracer.snapshotActiveInfos(owner))
                val activity = owner.activityInfo
                EventDispatcher.dispatchEvent(clickEvent(clickInfo, activity.rootId, activity.createTime, activity.name))
            } else if (owner.recordHistory) {
                val old = owner.history.lastOrNull { it.showTime == showTime } ?: return@execute
                owner.history.remove(old)
                owner.history.add(old.copy(clickInfos = old.clickInfos + clickInfo))
                owner.historySubject.onNext(owner.history.sortedWith(ShowTimeComparator()))
                EventDispatcher.dispatchEvent(clickEvent(clickInfo, old.rootId, old.showTime, old.name))
            }
        }
    }
}
