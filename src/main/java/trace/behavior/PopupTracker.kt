package trace.behavior

import android.view.View
import android.widget.PopupWindow
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Popup windows are reported to these listeners (one per traced activity) when shown and hidden.
 */
object PopupTracker {
    @JvmField
    val listeners: MutableCollection<PopupListener> = CopyOnWriteArrayList()

    interface PopupListener {
        fun onPopupShown(w: PopupWindowAndAnchor)
        fun onPopupHidden(w: PopupWindowAndAnchor)
    }

    class PopupWindowAndAnchor(
        @JvmField val popupWindow: PopupWindow,
        @JvmField val anchorView: View?,
        @JvmField val showTime: Long
    )
}
