/*
 * Keeps one ActivityInfo snapshot per activity and sends lifecycle, click, fragment, dialog,
 * popup-window and custom-component events through EventDispatcher. onActivityCreated builds the
 * snapshot and wires the sub-tracers, whose subjects write their lists back into activityTraces
 * through updateActiveActivityInfo. Resume and pause record uptime stamps so that visible time can
 * be accumulated. Destroy removes the bundle, tears down the tracers and closes anything still
 * visible or showing, and can keep the final snapshot in completedActivities. The pause, resume
 * and destroy handlers do nothing for an activity that onActivityCreated never registered, and
 * clicks are only scanned while currentActivity holds that activity.
 */
package com.wellara.behaviortrace.traces.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.wellara.behaviortrace.models.ActivityCreateEvent
import com.wellara.behaviortrace.models.ActivityDestroyEvent
import com.wellara.behaviortrace.models.ActivityInfo
import com.wellara.behaviortrace.models.ActivityPauseEvent
import com.wellara.behaviortrace.models.ActivityResumeEvent
import com.wellara.behaviortrace.models.AppLaunchEvent
import com.wellara.behaviortrace.models.FragmentInfo
import com.wellara.behaviortrace.traces.CustomSubComponentOwner
import com.wellara.behaviortrace.traces.fragment.FragmentLifeTrace
import com.wellara.behaviortrace.utils.childrenClick
import com.wellara.behaviortrace.utils.createClickInfo
import behavior.lifecycle.info.change.accumulatedVisibleDuration
import behavior.lifecycle.info.change.clickEvent
import behavior.lifecycle.info.change.customComponentDestroyEvent
import behavior.lifecycle.info.change.customComponentPauseEvent
import behavior.lifecycle.info.change.destroyCustomComponent
import behavior.lifecycle.info.change.destroyFragment
import behavior.lifecycle.info.change.dialogDismissEvent
import behavior.lifecycle.info.change.dismissDialog
import behavior.lifecycle.info.change.dismissPopupWindow
import behavior.lifecycle.info.change.fragmentDestroyEvent
import behavior.lifecycle.info.change.fragmentPauseEvent
import behavior.lifecycle.info.change.pauseCustomComponent
import behavior.lifecycle.info.change.pauseFragment
import behavior.lifecycle.info.change.popupWindowDismissEvent
import rx.subscription.DefaultSubscriptionOwner
import rx.subscription.SubscriptionOwner
import trace.behavior.ClickTrackingDelegate
import trace.behavior.DialogTracker
import trace.behavior.EventDispatcher
import trace.behavior.LabelProvider
import trace.behavior.ClassNameProvider
import trace.behavior.PopupTracker
import app.trace.component.ComponentClickTracker
import app.trace.component.TraceParent
import app.trace.dialog.DialogTraceManager
import app.trace.fragment.FragmentLifecycleCallbacksAdapter
import app.popup.track.PopupWindowTracer
import app.trace.util.ClickScanListeners
import app.trace.util.WeakKeyMap
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicLong

/**
 * Registered as the application's activity lifecycle callbacks. Each enable flag goes to its
 * tracer, and at destroy it also decides whether that category's history lists are kept or
 * emptied. skipChildFragments is passed to FragmentLifeTrace, and its negation becomes the
 * recursive flag when fragment callbacks are registered.
 */
class ActivityLifeTrace(
    private val backgroundExecutor: Executor,
    private val skipChildFragments: Boolean,
    private val keepDestroyedActivities: Boolean,
    private val fragmentTraceEnabled: Boolean,
    private val dialogTraceEnabled: Boolean,
    private val popupWindowTraceEnabled: Boolean,
    private val customComponentTraceEnabled: Boolean
) : Application.ActivityLifecycleCallbacks, SubscriptionOwner by DefaultSubscriptionOwner(
) {

    /**
     * Holds one bundle per tracked activity. Bundles are immutable data-class values that are
     * replaced whole, so every change is a read, copy and write. Most accesses do this while
     * synchronized on the map itself, because the writes come from subject callbacks and from the
     * background executor.
     */
    @JvmField internal val activityTraces = WeakKeyMap<Activity, ActivityTracesBundles>()

    /**
     * Receives the final snapshot of each destroyed activity, but only when
     * keepDestroyedActivities is set. Nothing in this class removes entries from it.
     */
    @JvmField internal val completedActivities = LinkedBlockingDeque<ActivityInfo>()

    /**
     * Points at the resumed activity and is cleared on pause. The click-scan predicate compares it
     * by identity, so views are only instrumented while their activity is in the foreground.
     */
    private var currentActivity: WeakReference<Activity>? = null

    /**
     * Wall-clock millis at construction. It serves as the session id and as every activity's
     * rootId, and nothing here changes it after that.
     */
    private val appLaunchTime = AtomicLong(System.currentTimeMillis())

    /**
     * Runs once per instance, before any activity callback can arrive, so the launch event always
     * comes first in the stream. sceneId equals sessionId.
     */
    init {
        EventDispatcher.dispatchEvent(
            AppLaunchEvent(
                sessionId = appLaunchTime.get(),
                sceneName = "",
                sceneId = appLaunchTime.get(),
            )
        )
    }

    /**
     * The update lambda sees the current snapshot and returns its replacement. If the activity has
     * no bundle, because it is not yet registered or is already destroyed, the call returns
     * silently. This means late subject emissions and clicks cannot bring back a removed entry.
     */
    private fun updateActiveActivityInfo(activity: Activity, update: (ActivityInfo) -> ActivityInfo) {
        synchronized(activityTraces) {
            val existedBundle = activityTraces[activity] ?: return
            val updated = existedBundle.copy(
                activityInfo = update(existedBundle.activityInfo)
            )
            activityTraces[activity] = updated
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        val nowTime = System.currentTimeMillis()
        // The most recently created activity, with its running durations brought up to date
        val lastActivityInfo = activityTraces.map { it.value.activityInfo }.sortedBy { it.createTime }.let { list ->
                if (list.isEmpty()) return@let null
                // The list is sorted by createTime, so the last element is the newest activity
                // other than the one being created now. Its createTime and name become this
                // activity's parent scene.
                val last = list.last()
                val updatedLastFragments = last.visibleFragments.map { refreshVisibleDurations(it) }
                val updatedLastDialogs = last.showingDialogs.map {
                    // Dialog and popup durations are measured from their show time and are not
                    // accumulated. For example, a dialog shown at uptime 4000 with now 6500 gives
                    // 2500.
                    it.copy(
                        visibleDuration = SystemClock.uptimeMillis() - it.showUpTime
                    )
                }
                val updatedLastPopupWindows = last.showingPopupWindows.map {
                    it.copy(
                        visibleDuration = SystemClock.uptimeMillis() - it.showUpTime
                    )
                }
                val updateLastCustomComponents = last.visibleCustomComponents.map {
                    it.copy(
                        visibleDuration = currentVisibleDuration(it.resumeUpTime, it.visibleDuration)
                    )
                }

                last.copy(
                    visibleDuration = currentVisibleDuration(last.resumeUpTime, last.visibleDuration),
                    visibleFragments = updatedLastFragments,
                    visibleCustomComponents = updateLastCustomComponents,
                    showingDialogs = updatedLastDialogs,
                    showingPopupWindows = updatedLastPopupWindows
                )
            }

        // The name comes from ClassNameProvider when the activity implements it, otherwise from the
        // runtime class. extraInfo is null unless the activity is a LabelProvider.
        val activityInfo = ActivityInfo(
            name = if (activity is ClassNameProvider) activity.getClassName() else activity::class.java.name,
            createTime = nowTime,
            rootId = appLaunchTime.get(),
            lastActivityCreateTime = lastActivityInfo?.createTime,
            lastActivityName = lastActivityInfo?.name,
            extraInfo = (activity as? LabelProvider)?.label
        )
        // A component tracer exists only for CustomSubComponentOwner activities. It observes the
        // owner, and its three subjects mirror into the visible, invisible and destroyed
        // custom-component lists. distinctUntilChanged skips re-emissions of an identical list,
        // which avoids copying the snapshot for nothing.
        val customComponentTracer = if (activity is CustomSubComponentOwner) {
            val component = TraceParent.Activity(activityInfo)
            ComponentClickTracker(component, activity, customComponentTraceEnabled).apply {
                owner.addObserver(listener)

                visibleComponentsSubject.distinctUntilChanged().doOnNext {
                    updateActiveActivityInfo(activity) { activity ->
                        activity.copy(visibleCustomComponents = it)
                    }
                }.subscribeTracked()

                invisibleComponentSubject.distinctUntilChanged().doOnNext {
                    updateActiveActivityInfo(activity) { activity ->
                        activity.copy(invisibleCustomComponents = it)
                    }
                }.subscribeTracked()

                destroyedComponentsSubject.distinctUntilChanged().doOnNext {
                    updateActiveActivityInfo(activity) { activity ->
                        activity.copy(destroyedCustomComponents = it)
                    }
                }.subscribeTracked()
            }
        } else {
            null
        }

        // This activity's createTime is the scene id under which fragment events are reported. The
        // decor view is passed as a WeakReference.
        val fragmentLifeTrace = FragmentLifeTrace(
            appLaunchTime.get(),
            activityInfo.createTime,
            activityInfo.name,
            fragmentTraceEnabled,
            customComponentTraceEnabled,
            skipChildFragments,
            backgroundExecutor,
            WeakReference(activity.window.decorView)
        )
        // The three fragment subjects each replace one list in the snapshot: visible, invisible or
        // destroyed.
        fragmentLifeTrace.visibleSubject.distinctUntilChanged().doOnNext {
            updateActiveActivityInfo(activity) { activity ->
                activity.copy(visibleFragments = it)
            }
        }.subscribeTracked()

        fragmentLifeTrace.invisibleSubject.distinctUntilChanged().doOnNext {
            updateActiveActivityInfo(activity) { activity ->
                activity.copy(invisibleFragments = it)
            }
        }.subscribeTracked()

        fragmentLifeTrace.destroySubject.distinctUntilChanged().doOnNext {
            updateActiveActivityInfo(activity) { activity ->
                activity.copy(destroyedFragments = it)
            }
        }.subscribeTracked()

        // The dialog listener goes into the global DialogTracker registry. That lets dialogs shown
        // anywhere reach this activity's manager, which owns its own filtering.
        val dialogTracer = DialogTraceManager(activityInfo, activity, dialogTraceEnabled, backgroundExecutor)
        DialogTracker.listeners.add(dialogTracer.dialogListener)
        dialogTracer.showingDialogsSubject.distinctUntilChanged().doOnNext {
            updateActiveActivityInfo(activity) { activity ->
                activity.copy(showingDialogs = it)
            }
        }.subscribeTracked()
        dialogTracer.dismissedDialogsSubject.distinctUntilChanged().doOnNext {
            updateActiveActivityInfo(activity) { activity ->
                activity.copy(dismissedDialogs = it)
            }
        }.subscribeTracked()

        // Popup windows are wired the same way as dialogs: a global listener is added, and the
        // active and history lists are mirrored into the snapshot.
        val popupTracer = PopupWindowTracer(activityInfo, activity, popupWindowTraceEnabled, backgroundExecutor)
        PopupTracker.listeners.add(popupTracer.listener)
        popupTracer.activeWindowsSubject.distinctUntilChanged().doOnNext {
            updateActiveActivityInfo(activity) { activity ->
                activity.copy(showingPopupWindows = it)
            }
        }.subscribeTracked()
        popupTracer.historySubject.distinctUntilChanged().doOnNext {
            updateActiveActivityInfo(activity) { activity ->
                activity.copy(dismissedPopupWindows = it)
            }
        }.subscribeTracked()

        // Collects every ClickTrackingDelegate that scanning installs, so that destroy can call
        // restoreDelegate on each one.
        val delegates = LinkedBlockingDeque<ClickTrackingDelegate>()
        val fragmentCallbacks = FragmentLifecycleCallbacksAdapter(fragmentLifeTrace)
        // Fragment callbacks can only be attached to FragmentActivity. When skipChildFragments is
        // false, they are registered recursively so nested fragments are reported too.
        if (activity is FragmentActivity) {
            activity.supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, !skipChildFragments)
        }
        // childrenClick takes three lambdas in order: one that records each installed delegate,
        // one that checks whether this activity is still the resumed one, and one that handles a
        // click.
        val scanListeners = activity.window.decorView.childrenClick(
            { delegates.add(it) },
            { currentActivity?.get() === activity },
            { view ->
                backgroundExecutor.execute {
                    val clickInfo = view.createClickInfo()

                    // The || short-circuits. If the fragment trace claims the click, the component
                    // tracer never sees it. A click claimed by either one is neither appended to
                    // the activity's clickInfos nor dispatched as an activity-level click.
                    val shouldSkipMainThread = fragmentLifeTrace.handleViewClick(view, clickInfo) || customComponentTracer?.recordClick(view, clickInfo) == true
                    if (!shouldSkipMainThread) {
                        updateActiveActivityInfo(activity) { activity ->
                            activity.copy(
                                clickInfos = activity.clickInfos + clickInfo
                            )
                        }
                        EventDispatcher.dispatchEvent(
                            clickEvent(clickInfo, activityInfo.rootId, activityInfo.createTime, activityInfo.name)
                        )
                    }
                }
            }
        )
        // The bundle is stored only after all wiring is done. Any subject emission that arrives
        // before this line finds no bundle and is dropped by updateActiveActivityInfo.
        activityTraces[activity] = ActivityTracesBundles(
            activityInfo,
            fragmentLifeTrace,
            customComponentTracer,
            dialogTracer,
            popupTracer,
            fragmentCallbacks,
            delegates,
            scanListeners
        )
        // eventTime is read separately from createTime, so the two can differ.
        EventDispatcher.dispatchEvent(
            ActivityCreateEvent(
                eventTime = System.currentTimeMillis(),
                sceneId = activityInfo.createTime,
                sceneName = activityInfo.name,
                parentSceneId = activityInfo.lastActivityCreateTime,
                sessionId = activityInfo.rootId,
                parentSceneName = activityInfo.lastActivityName,
                extraInfo = activityInfo.extraInfo
            )
        )
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The bundle is removed first, under the lock. Later emissions and background clicks for
        // this activity then become no-ops instead of updating a snapshot that is being finalized.
        val trace = synchronized(activityTraces) { activityTraces.remove(activity) }
        if (trace != null) {
            // The sub-tracers are released and the click delegates restored before the final
            // snapshot is built, so no new data arrives while the lists are being closed out.
            trace.fragmentLifeTrace.dispose()
            trace.dialogLifeTrace.dispose()
            trace.popupWindowLifeTrace.release()
            trace.customComponentLifeTrace?.release()
            trace.clickScanListeners.unregister()
            if (activity is FragmentActivity) {
                activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(trace.fragmentLifecycleCallback)
            }
            trace.clickDelegates.forEach {
                it.restoreDelegate()
            }
            val activityInfo = trace.activityInfo
            val enableActivityFragment = fragmentTraceEnabled
            val enableDialog = dialogTraceEnabled
            val enablePopupWindow = popupWindowTraceEnabled
            val enableCustomComponent = customComponentTraceEnabled
            val destroyTime = System.currentTimeMillis()
            // Each fragment still visible gets a pause event and then a destroy event. The
            // invisible fragments below get only a destroy event, because they are already paused.
            val visibleFragments = activityInfo.visibleFragments.map {
                val pausedFragment = pauseFragment(it)
                EventDispatcher.dispatchEvent(
                    fragmentPauseEvent(pausedFragment, activityInfo.createTime, activityInfo.name)
                )
                destroyFragment(pausedFragment, enableCustomComponent, enableActivityFragment) { it }.apply {
                    EventDispatcher.dispatchEvent(
                        fragmentDestroyEvent(this, activityInfo.createTime, activityInfo.name)
                    )
                }
            }
            val unknownInfo = activityInfo.invisibleFragments.map {
                destroyFragment(it, enableCustomComponent, enableActivityFragment) { it }.apply {
                    EventDispatcher.dispatchEvent(
                        fragmentDestroyEvent(this, activityInfo.createTime, activityInfo.name)
                    )
                }
            }

            // Each still-visible custom component is paused, with an event, before it is
            // destroyed, like visible fragments. Invisible components are only destroyed.
            val visibleCustomComponents = activityInfo.visibleCustomComponents.map {
                val customDestroyInfo = pauseCustomComponent(it).apply {
                    EventDispatcher.dispatchEvent(
                        customComponentPauseEvent(this, activityInfo.createTime, activityInfo.name)
                    )
                }
                destroyCustomComponent(customDestroyInfo).apply {
                    EventDispatcher.dispatchEvent(
                        customComponentDestroyEvent(this, activityInfo.createTime, activityInfo.name)
                    )
                }
            }
            val unkonwnCustomComponents = activityInfo.invisibleCustomComponents.map {
                destroyCustomComponent(it).apply {
                    EventDispatcher.dispatchEvent(
                        customComponentDestroyEvent(this, activityInfo.createTime, activityInfo.name)
                    )
                }
            }
            // Each dialog and popup window that is still showing is force-dismissed, and a dismiss
            // event is sent for it.
            val completedDialogs = activityInfo.showingDialogs.map {
                dismissDialog(it).apply {
                    EventDispatcher.dispatchEvent(
                        dialogDismissEvent(activityInfo, this)
                    )
                }
            }
            val completedPopupWindows = activityInfo.showingPopupWindows.map {
                dismissPopupWindow(it).apply {
                    EventDispatcher.dispatchEvent(
                        popupWindowDismissEvent(activityInfo, this)
                    )
                }
            }

            // All live lists are emptied. Each history list either gains the force-closed items or
            // is emptied when its feature flag is off. Fragment history keeps existing entries
            // first, but component history puts them last. visibleDuration is not extended here:
            // it holds the total as of the last pause.
            val updatedActivityInfo = activityInfo.copy(
                destroyTime = destroyTime,
                visibleFragments = emptyList(),
                invisibleFragments = emptyList(),
                destroyedFragments = if (enableActivityFragment) {
                    activityInfo.destroyedFragments + unknownInfo + visibleFragments
                } else {
                    emptyList()
                },

                visibleCustomComponents = emptyList(),
                invisibleCustomComponents = emptyList(),
                destroyedCustomComponents = if (enableCustomComponent) {
                    unkonwnCustomComponents + visibleCustomComponents + activityInfo.destroyedCustomComponents
                } else {
                    emptyList()
                },

                showingDialogs = emptyList(),
                dismissedDialogs = if (enableDialog) {
                    activityInfo.dismissedDialogs + completedDialogs
                } else {
                    emptyList()
                },

                showingPopupWindows = emptyList(),
                dismissedPopupWindows = if (enablePopupWindow) {
                    activityInfo.dismissedPopupWindows + completedPopupWindows
                } else {
                    emptyList()
                }
            )
            // The deque is only filled when keepDestroyedActivities is true. The destroy event
            // below is dispatched either way.
            if (keepDestroyedActivities) {
                completedActivities.add(updatedActivityInfo)
            }
            EventDispatcher.dispatchEvent(
                ActivityDestroyEvent(
                    eventTime = System.currentTimeMillis(),
                    sceneId = updatedActivityInfo.createTime,
                    sceneName = updatedActivityInfo.name,
                    parentSceneId = updatedActivityInfo.lastActivityCreateTime,
                    sessionId = updatedActivityInfo.rootId,
                    parentSceneName = updatedActivityInfo.lastActivityName,
                    visibleDuration = updatedActivityInfo.visibleDuration
                )
            )
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // currentActivity is cleared only if it still points at this activity. A different
        // activity that resumed in the meantime stays current.
        if (currentActivity?.get() == activity) {
            currentActivity = null
        }

        val pauseTime = SystemClock.uptimeMillis()
        val updated = synchronized(activityTraces) {
            // This return leaves onActivityPaused itself, so no pause event is sent for an
            // untracked activity.
            val trace = activityTraces[activity] ?: return
            val activityInfo = trace.activityInfo

            // The new total comes from accumulatedVisibleDuration, which receives the pause time,
            // the last resume time and the prior total. The pause stamp and the total are written
            // together in one copy under the lock.
            activityInfo.copy(
                pauseUpTime = pauseTime,
                visibleDuration = accumulatedVisibleDuration(pauseTime, activityInfo.resumeUpTime, activityInfo.visibleDuration)
            ).also {
                activityTraces[activity] = trace.copy(
                    activityInfo = it
                )
            }
        }
        EventDispatcher.dispatchEvent(
            ActivityPauseEvent(
                eventTime = System.currentTimeMillis(),
                sceneId = updated.createTime,
                sceneName = updated.name,
                visibleDuration = updated.visibleDuration,
                parentSceneId = updated.lastActivityCreateTime,
                sessionId = updated.rootId,
                parentSceneName = updated.lastActivityName
            )
        )
    }

    override fun onActivityResumed(activity: Activity) {
        // currentActivity is set before the lookup. It therefore becomes current even when it is
        // untracked and the method returns early.
        currentActivity = WeakReference(activity)

        val resumeTime = SystemClock.uptimeMillis()
        val activityInfo = synchronized(activityTraces) {
            val trace = activityTraces[activity] ?: return
            // Only the resume stamp is stored here. Visible time is added at the next pause or by
            // currentVisibleDuration, both of which measure from this stamp on the uptime clock.
            trace.activityInfo.copy(
                resumeUpTime = resumeTime
            ).also {
                activityTraces[activity] = trace.copy(
                    activityInfo = it
                )
            }
        }
        EventDispatcher.dispatchEvent(
            ActivityResumeEvent(
                eventTime = System.currentTimeMillis(),
                sceneId = activityInfo.createTime,
                sceneName = activityInfo.name,
                parentSceneId = activityInfo.lastActivityCreateTime,
                sessionId = activityInfo.rootId,
                parentSceneName = activityInfo.lastActivityName
            )
        )
    }

    /**
     * These three lifecycle callbacks carry no tracing work and are left empty.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    /**
     * Brings running durations up to now without changing any stored stamp. Nested visible
     * fragments are refreshed recursively, while custom components are refreshed only one level
     * deep in each fragment.
     */
    private fun refreshVisibleDurations(fragmentInfo: FragmentInfo): FragmentInfo {
        return fragmentInfo.copy(
            visibleDuration = currentVisibleDuration(fragmentInfo.resumeUpTime, fragmentInfo.visibleDuration),
            visibleFragments = fragmentInfo.visibleFragments.map {
                refreshVisibleDurations(it)
            },
            visibleCustomComponents = fragmentInfo.visibleCustomComponents.map {
                it.copy(
                    visibleDuration = currentVisibleDuration(it.resumeUpTime, it.visibleDuration)
                )
            }
        )
    }

    /**
     * Returns the stored total plus the time since the last resume. For example, a total of 1200
     * with resumeUpTime 5000 and now 7500 gives 3700. A resumeUpTime of 0 counts as never resumed
     * and returns 1200. A negative elapsed time is discarded, and maxOf clamps the result at 0.
     */
    private fun currentVisibleDuration(resumeUpTime: Long, visibleDuration: Long): Long {
        return maxOf(
            visibleDuration.let {
                if (resumeUpTime > 0) {
                    val lastDuration = (SystemClock.uptimeMillis() - resumeUpTime).takeIf { it >= 0 }
                    if (lastDuration != null) {
                        return@let it + lastDuration
                    }
                }
                it
            },
            0
        )
    }

    /**
     * Everything onActivityCreated builds for one activity that onActivityDestroyed must finalize
     * or undo. Updates replace the whole value through copy.
     */
    internal data class ActivityTracesBundles(
        val activityInfo: ActivityInfo,
        val fragmentLifeTrace: FragmentLifeTrace,
        val customComponentLifeTrace: ComponentClickTracker?,
        val dialogLifeTrace: DialogTraceManager,
        val popupWindowLifeTrace: PopupWindowTracer,
        val fragmentLifecycleCallback: FragmentManager.FragmentLifecycleCallbacks,
        val clickDelegates: Collection<ClickTrackingDelegate>,
        val clickScanListeners: ClickScanListeners
    )
}
