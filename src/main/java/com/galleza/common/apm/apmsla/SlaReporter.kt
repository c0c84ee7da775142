package com.galleza.common.apm.apmsla

import app.apm.util.ApmUtils
import app.sla.SlaReportTask
import apm.cache.HandlerTask
import apm.cache.Schedulable
import com.galleza.common.apm.apmcore.IKApm
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object SlaReporter: Runnable, Schedulable {

    override val state: AtomicBoolean = AtomicBoolean()
    private val isReporting by lazy { AtomicBoolean() }

    val counter = AtomicInteger(0)

    /**
     * Once started, the task runs this object every 60000 ms (one minute).
     */
    private val task: HandlerTask by lazy { HandlerTask(interval = 60000, runnable = this) }

    override fun onStart() {
        ApmUtils.tryStart(task)
    }

    override fun onStop() {
        ApmUtils.tryStop(task)
    }

    override fun run() {
        // The report work runs on the io executor, not on the task's own thread.
        IKApm.getInstance().ioExecutor.execute(SlaReportTask.getInstance())
    }
}
