/*
 * Fills in a tracked dialog's text from a view and stores the updated record in the owner's map.
 * It then republishes the sorted showing dialogs and dispatches a dialog show event.
 */
package app.trace.dialog

import android.app.Dialog
import android.view.View
import trace.behavior.EventDispatcher
import com.wellara.behaviortrace.models.DialogShowEvent
import com.wellara.behaviortrace.utils.findViewText
import java.lang.ref.WeakReference

class DialogTextRunnable(private val dialogRef: WeakReference<Dialog>, private val owner: DialogTraceManager, private val view: View) : Runnable {

    override fun run() {
        val dialog = dialogRef.get()
        val dialogInfo = owner.dialogMap[dialog]
        // Nothing happens if the dialog has been collected or is no longer in the owner's map, so
        // no event is sent for it.
        if (dialog == null || dialogInfo == null) {
            return
        }

        val textInfo = view.findViewText()
        val newDialogInfo = dialogInfo.dialogInfo.copy(viewText = textInfo)
        owner.dialogMap[dialog] = DialogTraceManager.DialogTraceBundle.copy(dialogInfo, newDialogInfo, null, null, 6)

        owner.showingDialogsSubject.onNext(DialogTraceManager.sortedDialogInfos(owner))

        // The show event is sent after the text is known, and the dialog's show time is its scene
        // id.
        val event = DialogShowEvent(parentSceneId = owner.activityInfo.createTime, parentSceneName = owner.activityInfo.name,
                sessionId = owner.activityInfo.rootId,
                sceneName = newDialogInfo.name, eventTime = System.currentTimeMillis(),
                sceneId = newDialogInfo.showTime, extraInfo = newDialogInfo.extraInfo
        )
        EventDispatcher.dispatchEvent(event)
    }
}
