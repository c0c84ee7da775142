/*
 * Installs itself as the process-wide default uncaught exception handler while scheduled, and
 * keeps the handler that was there before so onStop can put it back. When a thread dies,
 * uncaughtException unwraps the cause chain and builds a trace text. For the first crash only, it
 * calls handleException, which gathers the crashing thread's stack, every other thread's stack and
 * environment data, then blocks until CommonAbnormalManager takes the report. Control then passes
 * to the saved handler; when none was saved, the activities are finished and the process is
 * killed. onStart must run first so the saved handler and the one-report flag are set.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import android.os.Process
import android.os.SystemClock
import app.apm.util.collectEnvInfo
import app.apm.util.formatStackTrace
import app.apm.util.md5
import apm.cache.Schedulable
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData
import com.quavatro.ingkee.logger.IKLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.exitProcess

internal object JavaCrashHandler : Thread.UncaughtExceptionHandler, Schedulable {
    override val state: AtomicBoolean = AtomicBoolean(false)

    /**
     * Handler installed before this one; null when there was none or when it was this object
     * itself, so delegation does not loop back here.
     */
    private val defaultHandler: AtomicReference<Thread.UncaughtExceptionHandler?> by lazy {
        AtomicReference()
    }
    /**
     * Set by the first crash that wins the compareAndSet, so later crashes are only logged;
     * onStart clears it again.
     */
    private val hasReportJavaCrash by lazy { AtomicBoolean(false) }
    /**
     * True only while a report is being sent. A second crashing thread that sees it true returns
     * without delegating or killing the process, and leaves that to the reporting thread.
     */
    private val isReporting by lazy { AtomicBoolean(false) }

    fun handleException(thread: Thread, e: Throwable, stackTrace: String) {
        // Type and message come from the throwable passed in, which uncaughtException makes the
        // innermost cause; the hash groups crashes whose formatted stacks match.
        val reportData = ApmReportData(
            "CRASH",
            e.javaClass.name,
            e.message ?: "unknown",
            abnormalHash = e.stackTrace.formatStackTrace(0, 0)?.md5()
        )
        // stackTrace is the full text built by uncaughtException, so it includes the wrapper list
        // and not only this throwable's frames.
        val crashThreadInfo = JavaThreadInfo(thread.id, thread.name, stackTrace)
        // Every other thread that has a non-empty stack
        val otherThreads = Thread.getAllStackTraces().mapNotNull { (t, stack) ->
            if (t != thread && stack.isNotEmpty()) {
                JavaThreadInfo(t.id, t.name, stack.formatStackTrace(0, 0) ?: "")
            } else {
                null
            }
        }
        val extraEnvData = collectEnvInfo(
            JavaCrashAbnormalInfo(javaCrashInfo = crashThreadInfo, threads = otherThreads)
        )
        // Blocks the crashing thread until the report has been handed over
        runBlocking(Dispatchers.IO) {
            CommonAbnormalManager.handleAbnormal(
                reportData,
                extraEnvData,
                CommonAbnormalManager.AbnormalDealStrategy.ReportNow
            )
        }
    }

    override fun onStart() {
        hasReportJavaCrash.set(false)
        val globalDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Does not save itself, for example when onStart runs twice, so the saved handler is never
        // this object.
        if (globalDefaultHandler?.javaClass != JavaCrashHandler::class.java) {
            defaultHandler.set(globalDefaultHandler)
        } else {
            defaultHandler.set(null)
        }
        try {
            Thread.setDefaultUncaughtExceptionHandler(this)
        } catch (e: Throwable) {
            IKLog.e("APM_CRASH", "设置JavaCrashHandler失败: ${e.message}")
        }
    }

    override fun onStop() {
        try {
            val globalDefaultHandler = defaultHandler.get()
            if (globalDefaultHandler?.javaClass != JavaCrashHandler::class.java) {
                Thread.setDefaultUncaughtExceptionHandler(globalDefaultHandler)
            } else {
                Thread.setDefaultUncaughtExceptionHandler(null)
            }
            defaultHandler.set(null)
        } catch (e: Throwable) {
            IKLog.e("APM_CRASH", "设置JavaCrashHandler失败: ${e.message}")
        }
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        throwable.printStackTrace()

        var hassCause = false
        val errorListBuilder = StringBuilder()
        errorListBuilder.append("Error List:\n")
        var t: Throwable = throwable
        // Walks to the innermost cause and lists each wrapper. Example: RuntimeException("a")
        // caused by IOException("b") gives "Error
        // List:\njava.lang.RuntimeException:a\n......\nCause by:\n" followed by the IOException
        // frames.
        while (t.cause != null) {
            errorListBuilder.append(t::class.java.name)
                .append(":")
                .append(t.message)
                .append("\n")
            hassCause = true
            t = t.cause!!
        }
        // Only the root cause's frames are formatted; the extra flag is set for
        // StackOverflowError, whose stack can be very deep.
        val stackTrace = t.stackTrace.formatStackTrace(0, 0, t is StackOverflowError)
        val fullTrace = if (hassCause) {
            "${errorListBuilder}......\nCause by:\n${stackTrace}"
        } else {
            stackTrace
        }

        IKLog.e("APM_CRASH", "Java crash handler caught exception: ${throwable.message}\n${stackTrace}")

        // Only the first crash since onStart is reported. Any later one, from this or another
        // thread, goes to the APM log as SKIP_CRASH.
        if (hasReportJavaCrash.compareAndSet(false, true)) {
            isReporting.set(true)
            try {
                val globalDefaultHandler = defaultHandler.get()
                IKLog.d("APM_CRASH", "Java default crash handler: $${globalDefaultHandler?.javaClass}")
                handleException(thread, t, fullTrace ?: "")
            } catch (e: Throwable) {
                IKLog.e("APM_CRASH", "上报JavaCrash崩溃失败： ${e.message}")
            }
            // Reached even when reporting threw, because that exception is caught above.
            isReporting.set(false)
        } else {
            IKApm.reportApmLogs("SKIP_CRASH", "ErrorMessage: ${throwable.message}\n${stackTrace}")
        }

        // Skipped while another thread is still reporting, so that thread finishes its report
        // before the process ends.
        if (!isReporting.get()) {
            val globalDefaultHandler = defaultHandler.get()
            if (globalDefaultHandler == null || globalDefaultHandler === this) {
                // Pauses one second, then finishes every tracked activity, kills the process and
                // exits with status 10.
                SystemClock.sleep(1000)
                AppLifecycleManager.activities.forEach {
                    it.finish()
                }
                AppLifecycleManager.activities.clear()
                Process.killProcess(Process.myPid())
                exitProcess(10)
            } else {
                // Passes the original throwable, not the unwrapped cause, to the previous handler.
                globalDefaultHandler.uncaughtException(thread, throwable)
            }
        }
    }
}
