/*
 * Drives periodic SLA reporting. onStart and onStop start and stop a ScheduleHandlerTask set to a
 * 60000 ms interval with this object as its task. Each run only queues SlaReportTask.INSTANCE on
 * IKApm.ioExecutor, so the report work happens on the IO executor.
 */
package com.galleza.common.apm.apmsla

import app.apm.util.tryStart
import app.apm.util.tryStop
import app.sla.SlaReportTask
import apm.cache.Schedulable
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.base.ScheduleHandlerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object SlaReporter: Runnable, Schedulable {

    override val state: AtomicBoolean = AtomicBoolean()
    /**
     * A Lazy wrapper, so callers read the flag through value, which creates it on first access.
     */
    @JvmField
    val isReporting = lazy { AtomicBoolean() }

    @JvmField
    val counter = AtomicInteger(0)

    /**
     * Created on first start; onStart and onStop reuse this same instance.
     */
    private val task: ScheduleHandlerTask by lazy { ScheduleHandlerTask(intervalMillis = 60000, task = this) }

    override fun onStart() {
        tryStart(task)
    }

    override fun onStop() {
        tryStop(task)
    }

    override fun run() {
        IKApm.ioExecutor.execute(SlaReportTask.INSTANCE)
    }
}
