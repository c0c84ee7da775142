/*
 * Wires ANR detection into a start/stop lifecycle as a Schedulable singleton. Starting hooks
 * main-thread message dispatch into MessageQueueMonitor timing, prepares two empty trace files and
 * hands their paths and a listener to SignalAnrTracer. A detected ANR becomes an AnrReportTask on
 * the worker looper, which forwards itself to an AnrTraceTask on the IO executor. Stopping unhooks
 * the observer and stops the tracer.
 */
package com.galleza.common.apm.apmcore.baseplugins.anr

import android.os.Handler
import androidx.annotation.Keep
import app.apm.util.isStarted
import app.apm.util.tryStart
import app.apm.util.tryStop
import com.galleza.common.apm.apmcore.IKApm
import apm.cache.Schedulable
import com.galleza.common.apm.apmcore.managers.MainThreadMsgDetector
import apm.anr.AnrTraceTask
import com.galleza.common.apm.apmcore.utils.getWorkerLooper
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

@Keep
object AnrManager : Schedulable {

    override val state: AtomicBoolean = AtomicBoolean(false)

    const val TAG = "AppAnrTrace"

    /**
     * Lazy, so onStart adds and onStop removes the same observer instance; a fresh anonymous
     * object would not match when removed.
     */
    private val mainThreadMsgObserver: MainThreadMsgDetector.MessageObserver by lazy {
        object : MainThreadMsgDetector.MessageObserver {
            override fun onMessage(msg: String) {
                MessageQueueMonitor.endMonitor(System.currentTimeMillis(), msg)
            }

            override fun onDispatchMessage(msg: String) {
                MessageQueueMonitor.startMonitor(System.currentTimeMillis(), msg)
            }
        }
    }

    private val anrSignalListener: SignalAnrTracer.SignalAnrDetectedListener by lazy {
        object : SignalAnrTracer.SignalAnrDetectedListener {
            override fun onSignalAnrDetected(
                mainThreadStack: String,
                catchStackString: String,
                blockInfo: List<List<String>>,
                nativeTraceFormatterString: String,
                callback: () -> Unit
            ) {
                val anrReportTask = AnrReportTask(blockInfo, nativeTraceFormatterString, callback)
                anrHandler.removeCallbacks(anrReportTask)
                // The report runs on the worker looper.
                anrHandler.post(anrReportTask)
            }
        }
    }

    /**
     * A new Handler is built on each access, bound to the worker looper, so posted tasks run on
     * that looper's thread.
     */
    private inline val anrHandler: Handler
        get() = Handler(getWorkerLooper())

    /**
     * The observer is registered before the application null check, so message timing still runs
     * when no context exists and the tracer is never set up.
     */
    override fun onStart() {
        MainThreadMsgDetector.msgObservers.add(mainThreadMsgObserver)
        val context = IKApm.application ?: return
        val dir = File(context.filesDir, "anrDir")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val anrTraceFile = File(dir, "anrTraceFile.txt")
        // Deleting and then recreating leaves each trace file empty at every start, so nothing
        // from an earlier run is carried over.
        if (anrTraceFile.exists()) {
            anrTraceFile.delete()
        }
        anrTraceFile.createNewFile()
        val printTraceFile = File(dir, "printTraceFile.txt")
        if (printTraceFile.exists()) {
            printTraceFile.delete()
        }
        printTraceFile.createNewFile()
        val anrTraceFilePath = anrTraceFile.absolutePath
        val printTraceFilePath = printTraceFile.absolutePath
        SignalAnrTracer.initParameter(context, anrTraceFilePath, printTraceFilePath, anrSignalListener)
    }

    override fun onStop() {
        MainThreadMsgDetector.msgObservers.remove(mainThreadMsgObserver)
        SignalAnrTracer.stop()
    }

    val isRunning: Boolean
        get() = isStarted(this)

    fun start() = tryStart(this)

    fun stop() = tryStop(this)

    /**
     * Running the task only hands it to an AnrTraceTask on the IO executor, which keeps the trace
     * work off the worker looper.
     */
    class AnrReportTask(
        val stackTraceElementList: List<List<String>>,
        val nativeTraceFormatterString: String,
        val reportSuccess: () -> Unit
    ) : Runnable {
        override fun run() {
            IKApm.ioExecutor.execute(AnrTraceTask(this))
        }
    }
}
