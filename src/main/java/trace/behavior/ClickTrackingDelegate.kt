package trace.behavior

import android.view.View
import android.view.accessibility.AccessibilityEvent
import java.lang.ref.WeakReference

/**
 * Wraps a view's accessibility delegate: a click (TYPE_VIEW_CLICKED) is passed to onClick, and every
 * event goes on to the original delegate, or to the view's own handling when there was none.
 */
class ClickTrackingDelegate(
    private val original: WeakReference<View.AccessibilityDelegate?>,
    private val view: WeakReference<View>,
    private val onClick: (View) -> Unit
) : View.AccessibilityDelegate() {

    private val originalDelegate: View.AccessibilityDelegate? = original.get()

    override fun sendAccessibilityEvent(host: View, eventType: Int) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) onClick(host)
        originalDelegate?.sendAccessibilityEvent(host, eventType) ?: super.sendAccessibilityEvent(host, eventType)
    }

    /**
     * Puts the original delegate back on the view.
     */
    fun restoreDelegate() {
        view.get()?.accessibilityDelegate = originalDelegate
    }
}
