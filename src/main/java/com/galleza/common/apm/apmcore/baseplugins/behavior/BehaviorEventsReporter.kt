/*
 * Sends batches of behavior events from an EventQueue to BehaviorReportTask on the IO dispatcher's
 * executor by two paths. One is the queue's listener, which is set in onStart and cleared in
 * onStop. The other is run, the Runnable handed to reportTask, which pulls a batch with takeBatch.
 */
package com.galleza.common.apm.apmcore.baseplugins.behavior

import app.apm.util.tryStart
import app.apm.util.tryStop
import apm.cache.Schedulable
import apm.behavior.BehaviorReportTask
import apm.behavior.EventQueue
import com.galleza.common.apm.apmcore.base.ScheduleHandlerTask
import com.quavatro.ingkee.logger.IKLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class BehaviorEventsReporter(val eventsPool: EventQueue): Runnable, Schedulable {

    override val state: AtomicBoolean = AtomicBoolean(false)
    private val ioExecutor by lazy {
        Dispatchers.IO.asExecutor()
    }
    private val reportTask by lazy { ScheduleHandlerTask(task = this) }
    @JvmField
    val sequence = AtomicLong(0)

    override fun onStart() {
        tryStart(reportTask)
        // Batches the queue passes to this listener bypass run and go straight to the IO executor.
        eventsPool.listener = { r ->
            IKLog.d("APM_BEHAVIOR", "StartReport by listener: ${r.events}")
            ioExecutor.execute(BehaviorReportTask(this, r))
        }
    }

    override fun onStop() {
        tryStop(reportTask)
        eventsPool.listener = null
    }

    override fun run() {
        // A null batch means there is nothing to report, so no task is queued.
        eventsPool.takeBatch()?.let { r ->
            IKLog.d("APM_BEHAVIOR", "StartReport by task: ${r.events}")
            ioExecutor.execute(BehaviorReportTask(this, r))
        }
    }


}
