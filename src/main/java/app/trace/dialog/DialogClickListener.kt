package app.trace.dialog

import android.app.Dialog
import android.view.View
import behavior.lifecycle.info.change.clickEvent
import com.wellara.behaviortrace.utils.createClickInfo
import java.lang.ref.WeakReference
import trace.behavior.EventDispatcher

/**
 * Records a click in a traced dialog, on the background executor: on the dialog while it shows, or,
 * once it is dismissed and history is kept, on its latest dismissed record of the same show time.
 */
internal class DialogClickListener(
    private val dialogRef: WeakReference<Dialog>,
    private val owner: DialogTraceManager,
    private val showTime: Long
) : (View) -> Unit {

    override fun invoke(view: View) {
        val dialog = dialogRef.get() ?: return
        owner.executor.execute {
            val bundle = owner.dialogMap[dialog]
            val clickInfo = view.createClickInfo()
            if (bundle != null) {
                val info = bundle.dialogInfo.copy(clickInfos = bundle.dialogInfo.clickInfos + clickInfo)
                owner.dialogMap[dialog] = DialogTraceManager.DialogTraceBundle.copy(bundle, info, null, null, 6)
                owner.showingDialogsSubject.onNext(DialogTraceManager.sortedDialogInfos(owner))
                EventDispatcher.dispatchEvent(clickEvent(clickInfo, info.rootId, info.showTime, info.name))
            } else if (owner.recordHistory) {
                val old = owner.dismissedDialogs.lastOrNull { it.showTime == showTime } ?: return@execute
                owner.dismissedDialogs.remove(old)
                owner.dismissedDialogs.add(old.copy(clickInfos = old.clickInfos + clickInfo))
                owner.dismissedDialogsSubject.onNext(owner.dismissedDialogs.sortedWith(DialogShowTimeComparator()))
                EventDispatcher.dispatchEvent(clickEvent(clickInfo, old.rootId, old.showTime, old.name))
            }
        }
    }
}
