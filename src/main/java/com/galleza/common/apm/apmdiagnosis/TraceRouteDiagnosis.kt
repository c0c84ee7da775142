/*
 * Runs queued traceroute diagnosis tasks one at a time and reports each run's output through
 * DiagnosisReportTask on IKApm.ioExecutor. executeTraceDiagnosis picks the current Trace, and
 * setTrace copies its timing fields and command options into shared state. startRequestAndTrace
 * then chooses a one-shot, expired, wait-for-start or periodic branch and launches a coroutine
 * that calls reallyExecute. For periodic tasks, the report callback calls executeTraceDiagnosis
 * again, which loops until endTime passes. All of this shares the mutable fields, firstRound,
 * taskDone and currentJob, and reset cancels the pending job and empties the queue.
 */
package com.galleza.common.apm.apmdiagnosis

import app.diagnosis.DiagnosisReportTask
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.model.reportnetwork.Trace
import com.galleza.common.apm.apmcore.utils.toEpochSeconds
import com.galleza.common.traceroute.TraceRoute
import com.quavatro.ingkee.logger.IKLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 描述: Trace 诊断辅助类
 */
object TraceRouteDiagnosis {

    /**
     * Installed under the CoroutineExceptionHandler key, so an uncaught exception in an ioScope
     * coroutine is only logged. That coroutine's run ends without a report.
     */
    private class ExceptionLogger(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            IKLog.d("APM", "TraceRoute发生了异常,message=${exception.message}")
        }
    }

    private val exceptionHandler = ExceptionLogger(CoroutineExceptionHandler)

    /**
     * SupervisorJob keeps the scope usable after one launched coroutine fails, so later rounds and
     * tasks can still be launched.
     */
    private val ioScope by lazy { CoroutineScope(exceptionHandler + SupervisorJob() + Dispatchers.IO) }

    private var delay: Long = 0  //首次请求后要等待的时间（单位：秒）
    private var schedule: Long = 0  //第二次请求后每隔多长时间请求一次（单位：秒）
    private var startTime: Long = 0 //开始请求时间
    private var endTime: Long = 0 // 结束请求时间
    private var currentTrace: Trace? = null // 当前请求
    private var currentJob: Job? = null // 任务句柄
    private var diagnosisId: String = ""
    private var tp: String = ""
    @JvmField
    var traceQueue: ConcurrentLinkedQueue<Trace> = ConcurrentLinkedQueue<Trace>()
    /**
     * While true, the next periodic round waits `delay`; once false, rounds wait `schedule`
     * instead.
     */
    private var firstRound = AtomicBoolean(true)  //首次
    /**
     * Set only by the expired branch of startRequestAndTrace, telling executeTraceDiagnosis to
     * move on to the next queued trace.
     */
    private var taskDone = AtomicBoolean(false)  //任务是否完成

    //保存当前请求记录
    private val traceData: JSONObject = JSONObject()

    /**
     * 提供从外部调用，执行Trace诊断 (从队列里取任务执行，保证执行的是有序的)
     */
    fun executeTraceDiagnosis() {
        // A finished task is replaced by the next queued one; with an empty queue everything is
        // reset and nothing runs.
        if (taskDone.get()) {
            //先重置标记
            taskDone.set(false)
            when {
                traceQueue.size > 0 -> {
                    //继续执行
                    traceQueue.poll()?.run {
                        currentTrace = this
                    }
                }
                else -> {
                    //停止执行
                    reset()
                    return
                }
            }
        } else {
            when {
                // A new trace is taken only when none is current. With a current trace, the same
                // trace is set up again, which is how each periodic round after a report is
                // started.
                currentTrace == null && traceQueue.size > 0 -> {
                    //获取执行任务
                    currentTrace = traceQueue.poll()
                }
            }
        }
        currentTrace?.run {
            setTrace(this)
            startRequestAndTrace { diagnosisId, tp, act, msg ->
                IKApm.ioExecutor.execute(DiagnosisReportTask(msg, diagnosisId, tp, act))
                //上传完成,继续执行
                executeTraceDiagnosis()
            }
        } ?: return
    }

    /**
     * Cancels any waiting or running round and clears the queue and current trace. diagnosisId and
     * tp are left as they were.
     */
    fun reset() {
        currentJob?.cancel()
        firstRound.set(true)
        currentTrace = null
        taskDone.set(false)
        traceQueue.clear()
    }

    /**
     * 内部赋值
     */
    private fun setTrace(trace: Trace) {
        delay = trace.delay   //首次请求后要等待的时间（单位：秒）
        schedule = trace.schedule //第二次请求后每隔多长时间请求一次（单位：秒）
        startTime = trace.startTime //开始请求时间
        endTime = trace.endTime //结束请求时间
        diagnosisId = trace.diagnosisId
        tp = trace.tp
        traceData.apply {
            put("host", trace.data.host)
            put("maxTtl", trace.data.maxTtl)
            put("port", trace.data.port)
            put("proto", trace.data.proto)
            put("verbose", trace.data.verbose)
            put("waittime", trace.data.waittime)
        }
    }

    //真正执行
    fun reallyExecute(data: JSONObject, successAndReportCallback: (String, String, String, String) -> Unit, isOneTask: Boolean) {
        // Options come from traceData with defaults: maxTtl 64, proto icmp, port 80.
        val host = data.optString("host")
        val maxTtl = data.optInt("maxTtl", 64)  //跳数,默认是64
        val proto = data.optString("proto", "icmp")

        val port = data.optInt("port", 80)

        //不一定是成功才上报,失败原因也会上报
        val commond = when (host.isBlank()) {
            true -> null
            else -> {
                // Each option and its value form one element. For example, host a.com with the
                // defaults gives traceroute, -m 64, -p 80, -I, a.com, and any proto other than
                // icmp gives -U.
                arrayOf("traceroute",
                        "-m $maxTtl",
                        "-p $port",
                        if (proto == "icmp") "-I" else "-U",
                        host
                )
            }
        }

        // A blank host gives no command, so nothing runs, nothing is reported and the callback is
        // never called.
        if (commond?.isNotEmpty() == true) {
            val msgFinal = StringBuffer()
            // Success and failure report the collected lines the same way. A one-shot trace clears
            // the queue and state before reporting, so the callback chain ends there.
            fun report() {
                if (isOneTask) {
                    //一次性任务要reset
                    reset()
                    // Read after reset, which leaves diagnosisId and tp untouched, so they still
                    // name this task.
                    val f = diagnosisId
                    val g = tp
                    val s = msgFinal.toString()
                    IKApm.ioExecutor.execute(DiagnosisReportTask(s, f, g, "TraceRoute"))
                } else {
                    successAndReportCallback(diagnosisId, tp, "TraceRoute", msgFinal.toString())
                }
            }
            // A failure is reported the same way whether traceRoute calls back or throws.
            fun reportFailure(reason: String?) {
                msgFinal.append(reason).append('\n')
                IKLog.d("APM", "上报Trace失败,reason=$reason")
                report()
            }
            TraceRoute.setCallback {
                success {
                    msgFinal.append(it.message).append('\n')
                    IKLog.d("APM", "上报Trace成功,${it.message}")
                    report()
                }
                update {
                    // Only blank update lines add to the report, as a bare newline; other update
                    // text is not collected.
                    if (it.isBlank()) {
                        msgFinal.append('\n')
                    }
                }
                failed { str, reason -> reportFailure(reason) }
            }
            //traceRoute抛出异常时按失败上报
            try {
                // A throw here and a failed callback end in the same report.
                TraceRoute.traceRoute(commond)
            } catch (e: Throwable) {
                reportFailure(e.message)
            }
        }
    }

    /**
     * start trace route request
     */
    private fun startRequestAndTrace(successCallback: (String, String, String, String) -> Unit) {

        // Compared against startTime and endTime, which are also in seconds.
        val now = toEpochSeconds(Date())  //拿到时间戳（单位:秒）

        when {
            // All three are zero, so only delay is used: the trace runs once after delay seconds,
            // for example 5 gives 5000 ms.
            endTime == 0L && startTime == 0L && schedule == 0L -> {
                //只有delay字段是有值的，表明这是一次性任务，直接延迟执行
                IKLog.d("APM", "这是一次性Trace任务,注意也是需要delay时间的，delay时间为:${delay * 1000}")
                currentJob = ioScope.launch {
                    if (delay > 0) {
                        delay(delay * 1000L)  //转化为毫秒
                    }
                    reallyExecute(traceData, successCallback, true)
                }.also {
                    it.start()
                }
                return
            }
            // Expired only when endTime is positive and strictly before now. With now 1000, an
            // endTime of 999 is expired, but 1000 or 0 is not.
            endTime in 1..(now - 1) -> {
                //当前任务已经完成
                IKLog.d("APM", "当前任务已经完成 ")
                //通知队列中的下一个任务
                taskDone.set(true)
                when {
                    traceQueue.size > 0 -> {
                        // The next trace starts fresh, waiting its own delay first.
                        firstRound.set(true)
                        executeTraceDiagnosis()
                    }
                    else -> {
                        IKLog.d("APM", "没有新的任务了，停止即可")
                        reset()
                    }
                }
                return
            }
        }

        // Before startTime, the wait is the gap plus delay. For example, startTime 1100, now 1000
        // and delay 10 give 110 seconds.
        currentJob = when (now < startTime) {
            true -> {
                //当前时间未到达指定开始时间，等待waitTime+delay
                val waitTime = startTime - now
                IKLog.d("APM", "需要等待waitTime+delay时间,时间为:${(waitTime + delay)}秒 ")
                ioScope.launch {
                    delay((waitTime + delay) * 1000L)
                    //第一次只需要delay即可，之后就只需要schedule
                    firstRound.set(false)
                    reallyExecute(traceData, successCallback, false)
                }
            }
            else -> {
                //当前时间处于指定开始时间和结束时间之间，首次只需delay
                //第二次之后的都只需按schedule时间循环即可
                ioScope.launch {
                    // Each later round waits schedule seconds, for example 60 gives 60000 ms
                    // between runs.
                    when (!firstRound.get()) {
                        true -> {
                            IKLog.d("APM", "第二次以后等待 ，时间为:${(schedule * 1000L)} ")
                            delay(schedule * 1000L) // schedule后请求一次
                        }
                        else -> {
                            IKLog.d("APM", "第一次等待 ")
                            delay(delay * 1000L) //delay 后第一次请求
                            firstRound.set(false)
                        }
                    }
                    val curTimeStamp = toEpochSeconds(Date())
                    // The wait may cross endTime, so the time is checked again before running;
                    // a passed endTime goes through the expiry branch above.
                    when (endTime > 0L && curTimeStamp > endTime) {
                        // Re-entering here reaches the expired branch, which sets taskDone and
                        // moves the queue on.
                        true -> startRequestAndTrace(successCallback)
                        else -> reallyExecute(traceData, successCallback, false)
                    }
                }
            }
        }.also {
            it.start()
        }
    }
}
