/*
 * Records Android activity lifecycle events and app foreground/background changes, and forwards
 * them to registered observers. Every activity callback except save-instance-state goes through
 * dispatchLifecycle. It first updates the list of live activities, then appends a timestamped
 * trace line with JVM memory figures to a buffer capped at 100 lines, and finally notifies the
 * activity observers. The two annotated methods respond to ON_START and ON_STOP of whatever
 * lifecycle this object observes, and notify the foreground listeners.
 */
package com.galleza.common.apm.apmcore.managers

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.monitor.core.ActivityLifecycleCallback
import app.monitor.core.ForegroundListener
import com.galleza.common.apm.apmcore.utils.formatDateTime
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque

object AppLifecycleManager : Application.ActivityLifecycleCallbacks,
    LifecycleObserver {

    // Maximum number of lifecycle trace lines kept in memory
    private const val LIFECYCLE_TRACE_INFO_LIMIT = 100

    val appStateObservers by lazy {
        LinkedBlockingDeque<ForegroundListener>()
    }

    val activityLifecycleObservers by lazy {
        LinkedBlockingDeque<ActivityLifecycleCallback>()
    }

    /**
     * Holds activities in creation order, so the last element is the most recently created live
     * activity, not necessarily the resumed one.
     */
    @Suppress("WeakerAccess")
    internal val activities = LinkedList<Activity>()

    fun dispatchLifecycle(activity: Activity, lifecycle: ActivityLifecycle) {

        // Only Created and Destroyed change the list, so it contains exactly the activities that
        // have been created and not yet destroyed.
        if (lifecycle == ActivityLifecycle.Created) activities.add(activity)
        if (lifecycle == ActivityLifecycle.Destroyed) activities.remove(activity)

        // Started and Stopped are not traced, which leaves the 100-line buffer for Created,
        // Resumed, Paused and Destroyed events.
        if (lifecycle != ActivityLifecycle.Started && lifecycle != ActivityLifecycle.Stopped) {
            val traceInfo =
                "${formatDateTime(System.currentTimeMillis())} [${activity.javaClass.name}] $lifecycle; ${getJvmMemoryInfo()}"
            activitiesTraceInfo.offerLastWithMaxSize(traceInfo, LIFECYCLE_TRACE_INFO_LIMIT)
        }

        // Observers run after the list and trace are updated, so during the callback
        // getTopActivityName already reflects this event.
        activityLifecycleObservers.forEach {
            it.onActivityChanged(activity, lifecycle)
        }
    }

    internal val activitiesTraceInfo by lazy {
        LinkedBlockingDeque<String>()
    }

    private fun getJvmMemoryInfo(): String {
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory()
        val totalMemory = runtime.totalMemory()
        val allocatedMemory = totalMemory - runtime.freeMemory()
        // 1048576 is 1024 × 1024. For example, 52428800 allocated bytes prints as "50.0MB" with
        // one decimal place.
        val bytesPerMb = 1048576.0
        val (allocatedMb, totalMb, maxMb) =
            Triple(allocatedMemory / bytesPerMb, totalMemory / bytesPerMb, maxMemory / bytesPerMb)
        return String.format(
            Locale.US,
            "Jvm allocated: %.1fMB, total: %.1fMB, max: %.1fMB",
            allocatedMb,
            totalMb,
            maxMb
        )
    }

    /**
     * Drops the oldest entries so that the deque holds at most [maxSize] items after adding [item].
     */
    private fun <T> LinkedBlockingDeque<T>.offerLastWithMaxSize(item: T, maxSize: Int) {
        // For example, with size 100 and maxSize 100 the overflow is 1, so one entry is dropped
        // before the add and the size stays at 100. When the deque holds fewer than maxSize − 1
        // items, the overflow is zero or negative and repeat does nothing.
        val overflow = size - maxSize + 1
        repeat(overflow) {
            removeFirst()
        }
        add(item)
    }

    fun getTopActivityName(): String? {
        // Returns the class name of the last-created live activity, or null when none is alive.
        return activities.takeUnless { it.isEmpty() }?.get(activities.size - 1)?.javaClass?.name
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        dispatchLifecycle(activity, ActivityLifecycle.Created)
    }

    override fun onActivityDestroyed(activity: Activity) {
        dispatchLifecycle(activity, ActivityLifecycle.Destroyed)
    }

    override fun onActivityPaused(activity: Activity) {
        dispatchLifecycle(activity, ActivityLifecycle.Paused)
    }

    override fun onActivityResumed(activity: Activity) {
        dispatchLifecycle(activity, ActivityLifecycle.Resumed)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityStarted(activity: Activity) {
        dispatchLifecycle(activity, ActivityLifecycle.Started)
    }

    override fun onActivityStopped(activity: Activity) {
        dispatchLifecycle(activity, ActivityLifecycle.Stopped)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onApplicationBackground() {
        appStateObservers.forEach {
            it.onBackground()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onApplicationForeground() {
        appStateObservers.forEach {
            it.onForeground()
        }
    }
}
