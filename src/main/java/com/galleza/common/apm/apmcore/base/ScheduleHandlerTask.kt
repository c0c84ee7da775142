/*
 * Runs a Runnable on a Handler bound to the worker looper, as a Schedulable whose started flag
 * lives in state. onStart posts the first message after intervalMillis, or immediately when that
 * is zero or less. Each delivered message runs the task, then either stops a one-shot schedule or
 * reposts itself after delayMillis. onStop removes the pending message.
 */
package com.galleza.common.apm.apmcore.base

import android.os.Handler
import android.os.Message
import apm.cache.Schedulable
import app.apm.util.isStarted
import app.apm.util.tryStop
import com.galleza.common.apm.apmcore.utils.getWorkerLooper
import java.util.concurrent.atomic.AtomicBoolean

class ScheduleHandlerTask(
        val repeating: Boolean = true,
        val delayMillis: Long = 60000,
        private val intervalMillis: Long = 60000,
        private val task: Runnable
) : Schedulable {

    override val state: AtomicBoolean = AtomicBoolean(false)

    private val handler: Handler by lazy {
        object : Handler(getWorkerLooper()) {

            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // The started check keeps a message that is already queued from running the task
                // after a stop.
                if (msg.what == 0 && isStarted(this@ScheduleHandlerTask)) {
                    task.run()
                    if (!repeating) {
                        tryStop(this@ScheduleHandlerTask)
                    } else {
                        // Checked again after the task so that a stop during the run prevents the
                        // repost.
                        if (isStarted(this@ScheduleHandlerTask)) {
                            handler.sendEmptyMessageDelayed(0, delayMillis)
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        if (intervalMillis > 0) {
            handler.sendEmptyMessageDelayed(0, intervalMillis)
        } else {
            handler.sendEmptyMessage(0)
        }
    }

    override fun onStop() {
        // Only queued messages are removed; a task that is already running finishes.
        handler.removeMessages(0)
    }
}
