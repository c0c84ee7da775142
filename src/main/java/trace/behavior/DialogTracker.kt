package trace.behavior

import android.app.Dialog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Dialogs report their show and dismiss here; each registered listener (one per traced activity)
 * hears of them.
 */
object DialogTracker {
    @JvmField
    val listeners: MutableCollection<DialogListener> = CopyOnWriteArrayList()

    @JvmStatic
    fun onDialogShown(dialog: Dialog) {
        val showTime = System.currentTimeMillis()
        listeners.forEach { it.show(dialog, showTime) }
    }

    @JvmStatic
    fun onDialogDismissed(dialog: Dialog) {
        listeners.forEach { it.dismiss(dialog) }
    }

    interface DialogListener {
        fun show(dialog: Dialog, showTime: Long)
        fun dismiss(dialog: Dialog)
    }
}
