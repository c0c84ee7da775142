/*
 * Applies activity lifecycle transitions to an immutable ActivityInfo, returning an updated copy
 * each time and stamping times with the uptime clock. resume records when the activity became
 * visible, and pause folds the time since then into visibleDuration, so resume should come before
 * pause. destroy walks every fragment, custom component, dialog and popup window list. It reports
 * a lifecycle event through EventReporter for each one it ends, then empties all the live lists.
 */
package com.wellara.behaviortrace.traces.activity

import android.os.SystemClock

import com.wellara.behaviortrace.models.ActivityInfo

import tracing.runtime.core.events.LifecycleEvents
import tracing.runtime.core.state.EventReporter
import tracing.runtime.core.state.component.destroyComponent
import tracing.runtime.core.state.component.hideComponent
import tracing.runtime.core.state.dialog.dismissDialog
import tracing.runtime.core.state.fragment.accumulateVisibleDuration
import tracing.runtime.core.state.fragment.destroyFragment
import tracing.runtime.core.state.fragment.hideFragment
import tracing.runtime.core.state.popup.dismissPopupWindow

/**
 * Activity 被销毁时调用
 */
fun ActivityInfo.destroy(
    destroyFragments: Boolean,
    dismissDialogs: Boolean,
    dismissPopupWindows: Boolean,
    destroyCustomComponents: Boolean
): ActivityInfo {
    // Uptime clock, the same one pause and resume use, so destroyUpTime can be
    // subtracted from resumeUpTime or pauseUpTime.
    val now = SystemClock.uptimeMillis()
    // Visible fragments report a hidden event before their destroyed event, so listeners always
    // see hide before destroy. The trailing lambda forwards any events raised inside
    // destroyFragment to the same reporter.
    val tVisibleFragments = visibleFragments.map { fragmentInfo ->
        val tFragInfo = fragmentInfo.hideFragment()
        EventReporter.report(LifecycleEvents.fragmentHiddenEvent(this, tFragInfo))
        val fInfo = tFragInfo.destroyFragment(
            fireLifecycleEventOnInvisiblePage = destroyCustomComponents,
            destroyParentFragments = destroyFragments
        ) { event ->
            EventReporter.report(event)
        }
        EventReporter.report(LifecycleEvents.fragmentDestroyedEvent(this, fInfo))

        return@map fInfo
    }

    // Invisible fragments skip the hide step because they are not currently shown, so they only
    // get destroyed events.
    val tInvisibleFragments = invisibleFragments.map { fragmentInfo ->
        val fragInfo = fragmentInfo.destroyFragment(
            fireLifecycleEventOnInvisiblePage = destroyCustomComponents,
            destroyParentFragments = destroyFragments
        ) { event ->
            EventReporter.report(event)
        }

        EventReporter.report(LifecycleEvents.fragmentDestroyedEvent(this, fragInfo))

        return@map fragInfo
    }

    // Visible custom components follow the same hide-then-destroy order as visible fragments.
    val tVisibleCustomComponentInfos = visibleCustomComponents.map { customComponentInfo ->
        customComponentInfo.hideComponent().let {
            EventReporter.report(LifecycleEvents.componentHiddenEvent(this, it))

            it.destroyComponent().let { destroyedCustomComponentInfo ->
                EventReporter.report(LifecycleEvents.componentDestroyedEvent(this, destroyedCustomComponentInfo))

                return@map destroyedCustomComponentInfo
            }
        }
    }

    // Invisible custom components, like invisible fragments, are destroyed without a hidden event.
    val tInvisibleCustomComponentInfos = invisibleCustomComponents.map { customComponentInfo ->
        customComponentInfo.destroyComponent().let {
            EventReporter.report(LifecycleEvents.componentDestroyedEvent(this, it))
            return@map it
        }
    }

    val tShowingDialogs = showingDialogs.map { dialogInfo ->
        dialogInfo.dismissDialog().let {
            EventReporter.report(LifecycleEvents.dialogDismissedEvent(this, it))
            return@map it
        }
    }

    // Inside apply, this is the dismissed popup info, so the activity must be referenced as
    // this@destroy.
    val tShowingPopupWindows = showingPopupWindows.map { popupWindowInfo ->
        popupWindowInfo.dismissPopupWindow().apply {
            EventReporter.report(LifecycleEvents.popupWindowDismissedEvent(this@destroy, this))
        }
    }

    return copy(
        destroyUpTime = now,
        visibleFragments = emptyList(),
        destroyedFragments = if (destroyFragments) {
            // The order is earlier destroyed fragments, then invisible, then visible. When
            // destroyFragments is false, the list is cleared, including earlier entries, although
            // the destroyed events were still reported above.
            destroyedFragments + tInvisibleFragments + tVisibleFragments
        } else {
            emptyList()
        },
        invisibleFragments = emptyList(),
        visibleCustomComponents = emptyList(),
        destroyedCustomComponents = if (destroyCustomComponents) {
            // Unlike fragments, newly destroyed components come before earlier ones here:
            // invisible, then visible, then previous.
            tInvisibleCustomComponentInfos + tVisibleCustomComponentInfos + destroyedCustomComponents
        } else {
            emptyList()
        },
        invisibleCustomComponents = emptyList(),
        showingDialogs = emptyList(),
        dismissedDialogs = if (dismissDialogs) dismissedDialogs + tShowingDialogs else emptyList(),
        showingPopupWindows = emptyList(),
        dismissedPopupWindows = if (dismissPopupWindows) dismissedPopupWindows + tShowingPopupWindows else emptyList()
    )
}

/**
 * Activity 暂停时调用
 */
fun ActivityInfo.pause(): ActivityInfo {
    // Despite the name, this is uptime, the same clock resume stores in resumeUpTime, so the two
    // can be subtracted.
    val elapsedRealtime = SystemClock.uptimeMillis()

    return this.copy(
        pauseUpTime = elapsedRealtime,
        // adds the time since the last resume to the visible duration
        visibleDuration = elapsedRealtime.accumulateVisibleDuration(resumeUpTime, visibleDuration)
    )
}

/**
 * Activity 恢复时调用
 */
fun ActivityInfo.resume(): ActivityInfo {
    // Only the resume stamp changes here; visibleDuration grows at the next pause.
    return this.copy(
        resumeUpTime = SystemClock.uptimeMillis()
    )
}
