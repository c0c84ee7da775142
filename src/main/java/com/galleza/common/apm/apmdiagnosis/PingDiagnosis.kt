/*
 * Runs ping diagnostics from a queue of Ping tasks, either once or repeatedly inside a start/end
 * window, and submits each result as a DiagnosisReportTask on IKApm.ioExecutor.
 * executePingDiagnosis chooses the current task, and applyPing copies its fields into this
 * object's shared state and pingParams. startPingAndReport then picks a case from those times and
 * launches a coroutine that waits and calls runPingCommand, which runs the system ping through
 * execute. For repeating tasks the reporter callback reports the result and calls
 * executePingDiagnosis again, which forms the loop. needSwitch marks the current task as finished,
 * and reset stops everything.
 */
package com.galleza.common.apm.apmdiagnosis

import app.diagnosis.DiagnosisReportTask
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.model.reportnetwork.Ping
import com.galleza.common.apm.apmcore.utils.toEpochSeconds
import com.quavatro.ingkee.logger.IKLog
import java.io.InputStreamReader
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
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

/**
 * Description : ping应用层实现
 */

object PingDiagnosis {
    /**
     * Only logs the message of any exception that escapes a launched ping job; the job is not
     * retried.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, throwable: Throwable) {
                IKLog.d("APM", "Ping发生了异常,message=${throwable.message}")
            }

        }

    /**
     * SupervisorJob keeps one failed ping job from cancelling the scope, so later jobs can still
     * be launched on it.
     */
    private val iOScope by lazy {
        CoroutineScope(exceptionHandler + SupervisorJob() + Dispatchers.IO)
    }
    private val ioScope get() = iOScope

    /**
     * These fields hold the active task's values, set by applyPing and read later inside the
     * coroutines, so they always describe the most recently applied Ping.
     */
    var startTime = 0L
    var endTime = 0L
    var diagnosisId = ""
    var schedule = 0L
    var delay = 0L
    var tp = ""
    var currentPing: Ping? = null
    var currentJob: Job? = null
    @JvmField
    val pingQueue = ConcurrentLinkedQueue<Ping>()
    val firstPing = AtomicBoolean(true)
    val needSwitch = AtomicBoolean(false)
    val pingParams = JSONObject()

    /**
     * 从队列中取出当前的 ping 任务并开始执行，
     * 执行结果上报后继续调度下一次执行
     */
    fun executePingDiagnosis() {
        when {
            // 当前任务已结束，切换到队列中的下一个任务
            needSwitch.get() -> {
                needSwitch.set(false)
                // A queued task is taken only after a switch; with an empty queue the whole state
                // is reset and the loop ends.
                if (pingQueue.size > 0) {
                    pingQueue.poll()?.let {
                        currentPing = it
                    }
                } else {
                    reset()
                    IKLog.d("APM", "ping没有任务在进行 ")
                    return
                }
            }
            // 继续当前任务
            else -> {
                // Without a switch the current task keeps running, and a task is polled only when
                // none is set yet.
                if (currentPing == null && pingQueue.size > 0) {
                    currentPing = pingQueue.poll()
                }
            }
        }
        val ping = currentPing ?: return
        applyPing(ping)
        // The callback reports the result and then re-enters this method, which schedules the next
        // run of the same task or switches to the next one.
        startPingAndReport { id, traceId, type, message ->
            IKApm.ioExecutor.execute(DiagnosisReportTask(message, id, traceId, type))
            executePingDiagnosis()
        }
    }

    fun applyPing(int: Ping) {
        delay = int.delay
        schedule = int.schedule
        startTime = int.startTime
        endTime = int.endTime
        diagnosisId = int.diagnosisId
        tp = int.tp
        // put overwrites the same keys, so pingParams never mixes host or times from an earlier
        // task.
        pingParams.put("host", int.data.host)
        pingParams.put("times", int.data.times)
        IKLog.d("APM", "ping数据为:$int")
    }

    private fun startPingAndReport(reporter: Reporter) {
        val timeNow = toEpochSeconds(Date())
        when {
            // 说明是一次性任务
            endTime == 0L && startTime == 0L && schedule == 0L
            -> {
                IKLog.d("APM", "这是一次性Ping任务")
                val newJob = ioScope.launch {
                    if (delay > 0) delay(delay * 1000)
                    runPingCommand(pingParams, reporter, true)
                }
                currentJob = newJob
                newJob.start()
            }
            // 任务已经结束
            endTime >= 1L
                    && endTime < timeNow -> {
                IKLog.d("APM", "当次任务已经完成，超过时间了 ")
                needSwitch.set(true)
                if (pingQueue.size > 0) {
                    // The next task starts with firstPing true, so its first wait uses its own
                    // delay and not its schedule.
                    firstPing.set(true)
                    executePingDiagnosis()
                } else {
                    IKLog.d("APM", "没有新的任务了，停止即可")
                    reset()
                }
            }
            timeNow < startTime -> {
                // For example, startTime 100, now 90 and delay 5 give a 15-second wait, and
                // firstPing is then cleared so later runs wait schedule seconds.
                val waitTime = startTime - timeNow
                IKLog.d("APM", "需要等待waitTime+delay时间，等待时间为:${waitTime + delay} 秒 ")
                val newJob = ioScope.launch {
                    delay((waitTime + delay) * 1000)
                    firstPing.set(false)
                    runPingCommand(pingParams, reporter, false)

                }
                currentJob = newJob
                newJob.start()
            }
            else -> {
                val newJob = ioScope.launch {
                    // The first run of a task waits delay seconds and every later run waits
                    // schedule seconds; for example, schedule 60 gives delay(60000).
                    if (firstPing.get()) {
                        IKLog.d("APM", "第一次等待 ")
                        delay(delay * 1000)
                        // 跳过这段时间，说明第一次过去了
                        firstPing.set(false)
                    } else {
                        IKLog.d("APM", "第二次以后等待 ，时间为:${schedule * 1000} ")
                        delay(schedule * 1000)
                    }
                    // The end time is checked after the wait. Passing it goes through the expiry
                    // branch above: the next queued task without a report, or a reset.
                    if (endTime >= 1L && toEpochSeconds(Date()) > endTime) {
                        IKLog.d("APM", "当前时间大于结束时间，需要停止任务")
                        startPingAndReport(reporter)
                    } else {
                        IKLog.d("APM", "正常时间，继续执行任务")
                        runPingCommand(pingParams, reporter, false)
                    }
                }
                currentJob = newJob
                newJob.start()
            }
        }
    }

    fun reset() {
        // The queue is cleared as well, so reset drops every pending task and not just the running
        // job; diagnosisId and tp are left in place.
        currentJob?.cancel()
        firstPing.set(true)
        needSwitch.set(false)
        currentPing = null
        pingQueue.clear()
    }

    /**
     *  调用ping 执行命令
     *  @param data
     *  包含 host 和 times 的参数
     *  @param successAndReportCallback,
     *  成功回调 (diagnosisId，tp，诊断类型（Ping），结果)
     *  @param oneTime
     *  是否为一次性任务，是则执行后停止并直接上报
     */
    fun runPingCommand(
        data: JSONObject,
        successAndReportCallback: Reporter,
        oneTime: Boolean
    ) {
        val host = data.optString("host") ?: ""
        val times = data.optInt("times", 4)
        when {
            // A blank host, or one starting with "-" that ping would read as an option, returns
            // without running or reporting.
            host.isNotBlank().not() || host.startsWith("-") -> return
        }
        val (result, errorResult) = execute("ping", "-c", "$times", host)
        // Standard output is preferred, then error output, and "Unknown error" is used when
        // execute returned two nulls after an exception.
        val trueResult = if (result != null) {
            result
        } else {
            errorResult ?: "Unknown error"
        }
        IKLog.d("APM", "Ping命令执行成功，正在上报数据，diagnosisI=${PingDiagnosis.diagnosisId},tp=${PingDiagnosis.tp}")
        if (oneTime) {
            IKLog.d("APM", "这是一次性任务，结束之后需要停止掉")
            // Reset runs before the report is built, but diagnosisId and tp survive it because
            // reset does not touch them.
            PingDiagnosis.reset()
            IKApm.ioExecutor.execute(
                DiagnosisReportTask(
                    trueResult,
                    PingDiagnosis.diagnosisId,
                    PingDiagnosis.tp,
                    "Ping"
                )
            )
        } else {
            // Arguments follow the Reporter order: id, tp, type, message.
            successAndReportCallback.invoke(PingDiagnosis.diagnosisId, PingDiagnosis.tp, "Ping", trueResult)
        }

    }

}


/**
 * The parameters are, in order, diagnosis id, tp, diagnosis type and result text.
 */
typealias Reporter = (String, String, String, String) -> Unit

/**
 *  执行命令，返回 (标准输出, 错误输出)，出错时两者均为 null
 */
fun execute(cmd: String, vararg args: String): Pair<String?, String?> {
    // The joined string is only used in log messages; exec receives the array, so each argument is
    // passed as-is without shell splitting.
    val cmdWithArgsBuilder = StringBuilder(cmd)
    for (arg in args) {
        cmdWithArgsBuilder.append(" $arg")
    }
    val cmdWithArgs = cmdWithArgsBuilder.toString()
    return try {
        val process = Runtime.getRuntime().exec(arrayOf(cmd, *args))
        // Standard output is read to its end before the error stream.
        val result = InputStreamReader(process.inputStream, Charsets.UTF_8).use { it.readText() }
        val errorResult = InputStreamReader(process.errorStream, Charsets.UTF_8).use { it.readText() }
        // Any non-blank error output discards standard output, even when the command also produced
        // results.
        if (errorResult.isNotBlank()) {
            IKLog.e("APM", "Execute $cmdWithArgs error: $errorResult")
            Pair(null, errorResult)
        } else {
            Pair(result, null)
        }
    } catch (e: Exception) {
        IKLog.e("APM", "Execute cmd: $cmdWithArgs, error.", e)
        Pair(null, null)
    }
}
