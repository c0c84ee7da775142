/*
 * Keeps a map of callbacks, each with its own minimum interval, and runs the ones that are due
 * whenever a MessageQueue calls queueIdle on this IdleHandler. getMessageQueue reads the main
 * looper's queue by reflection so the handler can be attached to it, and returns null if that
 * fails. Each callback's last run time is kept in its own ThrottleState.
 */
package com.wellara.behaviortrace.traces

import android.annotation.SuppressLint
import android.os.Looper
import android.os.MessageQueue
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object MainThreadIdleMonitor : MessageQueue.IdleHandler {
    val looper: Looper by lazy { Looper.getMainLooper() }

    @JvmField
    val idleListeners = ConcurrentHashMap<() -> Unit, ThrottleState>()

    fun registerIdleListener(listener: () -> Unit, intervalMillis: Long) {
        // If the listener is already present, it gets a fresh ThrottleState, which resets its last
        // run time to 0.
        idleListeners[listener] = ThrottleState(intervalMillis)
    }

    @SuppressLint("DiscouragedPrivateApi")
    fun getMessageQueue(): MessageQueue? {
        var result: MessageQueue? = null
        try {
            // Reads Looper's private mQueue field. Any failure, such as a missing field or refused
            // access, is logged and leaves the result null.
            val queueField = Looper::class.java.getDeclaredField("mQueue")
            queueField.isAccessible = true
            val queue = queueField.get(looper)
            if (queue is MessageQueue) {
                result = queue
            }
        } catch (t: Throwable) {
            Log.e("BehaviorTrace", "Reflect get queue fail.", t)
        }
        return result
    }

    // Runs each callback at most once per its interval while the main thread is idle.
    override fun queueIdle(): Boolean {
        idleListeners.forEach { (callback, throttleState) ->
            val lastFiredTime = throttleState.lastFiredMillis.get()
            val currentTime = SystemClock.uptimeMillis()

            // For example, with interval 500 and last run 1000: at uptime 1400 the gap is 400, so
            // the callback is skipped, and at 1500 it runs. The timestamp is stored before the
            // callback runs, so a callback that throws still counts as run.
            val shouldExecute = (currentTime - lastFiredTime) >= throttleState.intervalMillis
            if (shouldExecute) {
                throttleState.lastFiredMillis.set(currentTime)
            }
            if (shouldExecute) {
                callback()
            }
        }
        // Returning true keeps this handler on the queue for later idle passes.
        return true
    }

    class ThrottleState(val intervalMillis: Long) {
        val lastFiredMillis = AtomicLong(0)
    }
}
