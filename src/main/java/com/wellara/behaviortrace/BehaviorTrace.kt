package com.wellara.behaviortrace

import android.app.Application
import com.wellara.behaviortrace.traces.activity.ActivityLifeTrace
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * One thread runs submitted tasks one at a time, in submission order; created on first use.
 */
object BehaviorTrace {
    val backgroundExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }
    val activityTrace = AtomicReference<ActivityLifeTrace>()
    val application = AtomicReference<Application?>(null)
    val isActivityTracing: Boolean
        get() = activityTrace.get() != null
}
