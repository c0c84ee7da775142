/*
 * Holds process-wide tracing state that threads share: a single-thread executor created on first
 * use, plus atomic references to the activity trace and the application.
 */
package com.wellara.behaviortrace

import android.app.Application
import com.wellara.behaviortrace.traces.activity.ActivityLifeTrace
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

object BehaviorTrace {
    val backgroundExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }
    @JvmField val activityLifeTraceRef = AtomicReference<ActivityLifeTrace>()
    @JvmField val applicationRef = AtomicReference<Application?>(null)
    /**
     * True exactly while a trace is stored, and re-read on every access rather than cached.
     */
    @JvmStatic val isActivityTracing: Boolean
        get() = activityLifeTraceRef.get() != null
}
