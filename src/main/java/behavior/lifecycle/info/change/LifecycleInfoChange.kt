/*
 * Turns lifecycle transitions of fragments, custom components, dialogs and popups into updated
 * info copies and into the events that report them. Pausing adds the uptime since the last resume
 * to visibleDuration, destroying stamps a wall-clock destroyTime, and dismissing sets
 * visibleDuration to the whole uptime since show. destroyFragment walks child fragments
 * recursively and hands each child's pause and destroy events to a report callback. The event
 * builders map info onto scenes: fragments and components by createTime, dialogs and popups by
 * showTime, with rootId as the session.
 */
package behavior.lifecycle.info.change

import android.os.SystemClock
import com.wellara.behaviortrace.models.ActivityInfo
import com.wellara.behaviortrace.models.ClickEvent
import com.wellara.behaviortrace.models.ClickInfo
import com.wellara.behaviortrace.models.CustomComponentInfo
import com.wellara.behaviortrace.models.CustomDestroyEvent
import com.wellara.behaviortrace.models.CustomPauseEvent
import com.wellara.behaviortrace.models.DialogDismissEvent
import com.wellara.behaviortrace.models.DialogInfo
import com.wellara.behaviortrace.models.Event
import com.wellara.behaviortrace.models.FragmentDestroyEvent
import com.wellara.behaviortrace.models.FragmentInfo
import com.wellara.behaviortrace.models.FragmentPauseEvent
import com.wellara.behaviortrace.models.PopupWindowDismissEvent
import com.wellara.behaviortrace.models.PopupWindowInfo

/**
 * Adds the time from the last resume to the pause (uptime clock) to the stored duration. No resume
 * yet (resumeUpTime <= 0), or a pause before it, keeps the stored value.
 */
fun accumulatedVisibleDuration(pauseUpTime: Long, resumeUpTime: Long, visibleDuration: Long): Long =
    if (resumeUpTime > 0 && pauseUpTime >= resumeUpTime) visibleDuration + pauseUpTime - resumeUpTime else visibleDuration

/**
 * pauseUpTime and the added duration share one uptime reading. For example, a resume at 1000, a
 * pause at 1600 and a stored 200 give visibleDuration 800.
 */
fun pauseFragment(info: FragmentInfo): FragmentInfo = SystemClock.uptimeMillis().let {
    info.copy(pauseUpTime = it, visibleDuration = accumulatedVisibleDuration(it, info.resumeUpTime, info.visibleDuration))
}

fun pauseCustomComponent(info: CustomComponentInfo): CustomComponentInfo = SystemClock.uptimeMillis().let {
    info.copy(pauseUpTime = it, visibleDuration = accumulatedVisibleDuration(it, info.resumeUpTime, info.visibleDuration))
}

/**
 * Only destroyTime changes and visibleDuration is left as it is, so a visible component must be
 * paused first to count its open time, as destroyFragment does.
 */
fun destroyCustomComponent(info: CustomComponentInfo): CustomComponentInfo = info.copy(destroyTime = System.currentTimeMillis())

/**
 * Destroys a fragment with its child fragments and components: visible ones are paused first, and
 * each child's pause and destroy events go to report. The destroyed children are kept only when
 * keepComponents / keepFragments are set.
 */
fun destroyFragment(info: FragmentInfo, keepComponents: Boolean, keepFragments: Boolean, report: (Event) -> Unit): FragmentInfo {
    // Visible children are paused before they are destroyed, so their open time is already in
    // visibleDuration when the destroy event reports it.
    val paused = info.visibleFragments.map { pauseFragment(it).also { p -> report(fragmentPauseEvent(p, info.createTime, info.name)) } }
    // Each child's destroy recurses with the same flags and callback, so a grandchild's events are
    // reported before the child's own destroy event. Every child event names this fragment
    // (createTime, name) as its parent scene.
    val fragments = (info.invisibleFragments + paused).map {
        destroyFragment(it, keepComponents, keepFragments, report).also { d -> report(fragmentDestroyEvent(d, info.createTime, info.name)) }
    }
    val pausedComponents = info.visibleCustomComponents.map {
        pauseCustomComponent(it).also { p -> report(customComponentPauseEvent(p, info.createTime, info.name)) }
    }
    // Components have no children, so they are destroyed directly after the visible ones are
    // paused. Their events also name this fragment as parent.
    val components = (info.invisibleCustomComponents + pausedComponents).map {
        destroyCustomComponent(it).also { d -> report(customComponentDestroyEvent(d, info.createTime, info.name)) }
    }
    // Live child lists are emptied. New destroyed fragments go after the old ones, while new
    // destroyed components go before them, and each list, old entries included, is dropped when
    // its keep flag is false. This fragment itself is not paused here.
    return info.copy(
        destroyTime = System.currentTimeMillis(),
        visibleFragments = emptyList(),
        invisibleFragments = emptyList(),
        destroyedFragments = if (keepFragments) info.destroyedFragments + fragments else emptyList(),
        visibleCustomComponents = emptyList(),
        invisibleCustomComponents = emptyList(),
        destroyedCustomComponents = if (keepComponents) components + info.destroyedCustomComponents else emptyList()
    )
}

/**
 * visibleDuration becomes the whole uptime since show and replaces any stored value. For example,
 * showUpTime 5000 and a dismissal at 7500 give 2500.
 */
fun dismissDialog(info: DialogInfo): DialogInfo =
    info.copy(dismissTime = System.currentTimeMillis(), visibleDuration = SystemClock.uptimeMillis() - info.showUpTime)

/**
 * Same rule as for dialogs, applied to a popup's showUpTime.
 */
fun dismissPopupWindow(info: PopupWindowInfo): PopupWindowInfo =
    info.copy(dismissTime = System.currentTimeMillis(), visibleDuration = SystemClock.uptimeMillis() - info.showUpTime)

/**
 * A click is a scene of its own (the clicked view, by click time) inside the scene that holds the
 * view (activity, fragment, component, dialog or popup).
 */
fun clickEvent(clickInfo: ClickInfo, rootId: Long, parentSceneId: Long, parentSceneName: String) = ClickEvent(
    sceneId = clickInfo.clickTime, sceneName = clickInfo.name, parentSceneId = parentSceneId,
    sessionId = rootId, parentSceneName = parentSceneName, clickInfo = clickInfo
)

/**
 * Pause and destroy events for fragments and components use createTime as the scene id and carry
 * the accumulated visibleDuration.
 */
fun fragmentPauseEvent(info: FragmentInfo, parentSceneId: Long, parentSceneName: String) = FragmentPauseEvent(
    sceneId = info.createTime, sceneName = info.name, visibleDuration = info.visibleDuration,
    parentSceneId = parentSceneId, sessionId = info.rootId, parentSceneName = parentSceneName
)

fun fragmentDestroyEvent(info: FragmentInfo, parentSceneId: Long, parentSceneName: String) = FragmentDestroyEvent(
    sceneId = info.createTime, sceneName = info.name, parentSceneId = parentSceneId,
    sessionId = info.rootId, parentSceneName = parentSceneName, visibleDuration = info.visibleDuration
)

fun customComponentPauseEvent(info: CustomComponentInfo, parentSceneId: Long, parentSceneName: String) = CustomPauseEvent(
    sceneId = info.createTime, sceneName = info.name, parentSceneId = parentSceneId,
    sessionId = info.rootId, parentSceneName = parentSceneName, visibleDuration = info.visibleDuration
)

fun customComponentDestroyEvent(info: CustomComponentInfo, parentSceneId: Long, parentSceneName: String) = CustomDestroyEvent(
    sceneId = info.createTime, sceneName = info.name, parentSceneId = parentSceneId,
    sessionId = info.rootId, parentSceneName = parentSceneName, visibleDuration = info.visibleDuration
)

/**
 * The parent scene is the given activity (createTime and name), but the session comes from the
 * dialog's own rootId.
 */
fun dialogDismissEvent(activityInfo: ActivityInfo, info: DialogInfo) = DialogDismissEvent(
    sceneId = info.showTime, sceneName = info.name, parentSceneId = activityInfo.createTime,
    sessionId = info.rootId, parentSceneName = activityInfo.name, visibleDurations = info.visibleDuration
)

/**
 * Built the same way as the dialog event, with the popup's showTime as scene id.
 */
fun popupWindowDismissEvent(activityInfo: ActivityInfo, info: PopupWindowInfo) = PopupWindowDismissEvent(
    sceneId = info.showTime, sceneName = info.name, parentSceneId = activityInfo.createTime,
    sessionId = info.rootId, parentSceneName = activityInfo.name, visibleDurations = info.visibleDuration
)
