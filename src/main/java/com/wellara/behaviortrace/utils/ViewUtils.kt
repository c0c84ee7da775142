/*
 * Attaches click tracking to a view tree by wrapping each view's accessibility delegate, and
 * builds the click record for one view. childrenClick posts a tree scan for 500 ms later and also
 * hands the same scan to MainThreadIdleMonitor. A scan does work only while activity tracing is on
 * and needScan returns true. scanChild wraps a view's current delegate in a ClickTrackingDelegate
 * that carries the click callback inside ClickDispatcher, and uses a tag marker and the delegate's
 * type to avoid wrapping a view twice. Every tree walk goes through forEachChild, a depth-first
 * walk that visits the root first.
 */
package com.wellara.behaviortrace.utils

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellara.behaviortrace.BehaviorTrace
import com.wellara.behaviortrace.models.ClickInfo
import com.wellara.behaviortrace.traces.MainThreadIdleMonitor
import com.vincent.loveselected.loveverse.R
import trace.behavior.ClassNameProvider
import trace.behavior.ClickTrackingDelegate
import trace.behavior.LabelProvider
import app.trace.util.ClickScanListeners
import app.trace.util.IdleCallbackRunnable
import java.lang.ref.WeakReference

// 已处理 view 的 tag 标记值
val LOCK = Any()

/**
 *
 * @param newDelegate 创建新的 delegate 时回调
 * @param needScan 判断是否需要 Scan view tree
 * @param click 点击回调
 */
internal fun View.childrenClick(
    newDelegate: (ClickTrackingDelegate) -> Unit,
    needScan: () -> Boolean,
    click: (View) -> Unit
) : ClickScanListeners {
    val vt = this
    // Runs on the main thread (its delayed post and idle passes), which alone may touch the views.
    val idleListener: () -> Unit = {
        val needTrack = BehaviorTrace.isActivityTracing && needScan()
        if (needTrack) {
            vt.forEachChild { scanChild(it, newDelegate,click)}
        }
    }

    vt.postDelayed(IdleCallbackRunnable(idleListener), 500)
    MainThreadIdleMonitor.registerIdleListener(idleListener, 500)

    // The returned object wraps the same listener instance that was posted and registered.
    return ClickScanListeners(idleListener)
}

//region click

private fun scanChild(
    child: View,
    newDelegate: (ClickTrackingDelegate) -> Unit,
    click: (View) -> Unit
): Boolean {
    // If reading the delegate fails, this view is skipped entirely.
    val result = runCatching {
        // API 29 and up expose the delegate directly; older versions need reflection on the
        // private field.
        if (Build.VERSION.SDK_INT >= 29) {
            child.accessibilityDelegate
        } else {
            val field = View::class.java.getDeclaredField("mAccessibilityDelegate")
            field.isAccessible = true
            field.get(child) as? View.AccessibilityDelegate
        }
    }
    if (result.isSuccess) {
        val delegate = result.getOrNull()
        val tag = child.getTag(R.id.click_event_tag)
        // A view that already has a ClickTrackingDelegate is left alone, and so is a view with
        // another delegate that is tagged LOCK; a view with no delegate is wrapped whatever its
        // tag.
        if (delegate != null) {
            if (delegate is ClickTrackingDelegate) {
                return true
            } else {
                if (tag === LOCK) {
                    return true
                }
            }
        }
        // Once tagged, the view is recognised by later scans even if another delegate replaces the
        // tracking one.
        child.setTag(R.id.click_event_tag, LOCK)
        // The weak reference keeps the tracking delegate from holding the view alive; the old
        // delegate, which only the view held, is kept by the tracking delegate itself.
        val trackingDelegate = ClickTrackingDelegate(WeakReference(delegate), WeakReference(child), ClickDispatcher(click))
        // newDelegate receives the wrapper before it is installed on the view.
        newDelegate(trackingDelegate)
        child.accessibilityDelegate = trackingDelegate
    }
    // This always returns true, so the forEachChild walk covers the whole tree.
    return true
}
//endregion

//region trace
@SuppressLint("ResourceType")
internal fun View.createClickInfo(): ClickInfo {
    val vt = this;

    // The id resolves to its entry name, so an id named submit gives "R.id.submit"; no id, no
    // application or a failed lookup gives an empty string.
    val id = if (id == View.NO_ID) ""
    else {
        (try {
            BehaviorTrace.applicationRef.get()?.run {
                "R.id." + resources.getResourceEntryName(id)
            }
        } catch (e: Throwable) {
            null
        }).orEmpty()
    }

    // The view itself wins over its tag as the label source; if neither provides one, the label is
    // null.
    val labelProvider = if (vt is LabelProvider) vt
    else if (vt.tag is LabelProvider) vt.tag as LabelProvider
    else null
    val label = labelProvider?.label

    val time = System.currentTimeMillis()
    val resId = vt.id
    val className = if (vt is ClassNameProvider) vt.getClassName() else vt.javaClass.name
    val text = vt.findViewText()

    return ClickInfo(className, resId, id, time, text, label)
}

internal fun View.findViewText(): String {
    val tree = StringBuilder()
    forEachChild { child ->
        if (child is TextView) {
            val text = child.text
            if (text.isNotBlank()) {
                // Blank texts are skipped, so TextViews reading "OK", " " and "Cancel" give "OK;
                // Cancel".
                if (tree.isNotBlank()) tree.append("; ")
                tree.append(child.text)
            }
        }
        true
    }

    return tree.toString()
}

//endregion

//region 获取 child tree

/**
 * 此 [View] 是否包含子 view， 可能有多层嵌套
 */
internal fun View.containsView(view: View): Boolean {
    if (this is ViewGroup) {
        var isFind = false
        // The root itself is checked, so a group contains itself. A match inside a nested group
        // ends only that group's walk, but isFind is already true by then.
        forEachChild {
            if (it === view) {
                isFind = true
                return@forEachChild false
            }
            true
        }
        return isFind
    }
    return false
}

/**
 * forEachChild <p/>
 * 遍历 view 树
 *
 * @param handleChild 处理子 view，如果返回 false，停止遍历
 */
internal fun View.forEachChild(handleChild: (view: View) -> Boolean) {
    // The root goes to handleChild first; returning false here skips all of its children.
    val dispatch = handleChild(this)
    if (!dispatch) return
    if (this is ViewGroup) {
        // The child count is read once before the loop, and a null child ends the loop.
        var size = this.childCount
        if (size > 0) {
            var i = 0
            while (i < size) {
                val child = this.getChildAt(i++) ?: break

                // A nested group always counts as true here, so only a false returned for a plain
                // child stops the siblings that follow it.
                val scanSon = if (child is ViewGroup) child.run {
                    forEachChild(handleChild)
                    true
                } else handleChild(child)

                if (!scanSon) break
            }
        }
    }
}
//endregion
