/*
 * Records main-thread messages that run longer than 300 ms, with stack traces, for ANR analysis.
 * startMonitor stores the start state and posts a delayed capture to a background HandlerThread.
 * If the message ends first, endMonitor cancels that capture; otherwise the capture saves the
 * main-thread stack and the queue wait time into waitingMessageInfoList. endMonitor adds a
 * completed record to messageInfoList when the duration is over the threshold and a stack exists.
 * getBlockInfo merges both lists, and getMainThreadStack turns them into text; startMonitor must
 * be called before endMonitor, and the background runnable reads the fields those calls set.
 */
package com.galleza.common.apm.apmcore.baseplugins.anr

import android.annotation.SuppressLint
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.os.SystemClock

import androidx.annotation.Keep

import com.galleza.common.apm.apmcore.utils.formatDateTimeMs
import com.quavatro.ingkee.logger.IKLog

import java.util.LinkedList
import kotlin.math.abs

@Keep
object MessageQueueMonitor {

    /**
     * Threshold in ms, used both as the delay for the capture runnable and as the minimum duration
     * endMonitor records.
     */
    private const val TIME_BLOCK = 300L //单位ms
    /**
     * Age window in ms (30 s), used as the default timeBlock of pushWithTimeCheck.
     */
    private const val TIME_LAST = 30 * 1000

    /**
     * Runs lagCatchRunnable on its looper, so the stack is captured off the main thread while that
     * thread is blocked.
     */
    private val mLogThread = HandlerThread("AnrCanaryThread")
    private var endTime = 0L//结束时间
    private var startTime = 0L//开始时间
    private var startUptimeMillis = 0L//开始时间
    private var messageWaitTime = 0L

    private val messageInfoList = LinkedList<MessageInfo>()//记录处理耗时超过指定时间的消息
    private val waitingMessageInfoList =
        LinkedList<MessageInfo>()//瞬间发挥处理消息耗时之外 与上面的集合互补，主要用来分析anr

    private var startInfo = ""
    private var endInfo = ""
    private var stackTrace: List<String> = kotlin.collections.ArrayList()

    private var mIoHandler: Handler? = null

    @SuppressLint("DiscouragedPrivateApi")
    private fun getCurrentMessageWaitingTime(): Long {
        try {
            val main = Looper.getMainLooper()
            val message =
                MessageQueue::class.java.getDeclaredField("mMessages").apply { this.isAccessible = true }
                .get(main.queue)

            message?.run {
                val whenTime = (message as Message).`when`
                // Example: startUptimeMillis 5250 and when 5000 give 250.
                return if (whenTime == 0L) {
                    IKLog.d("InkeAnrTrace","whenTime==0L");0
                } else { abs(startUptimeMillis - whenTime) }
            }
        } catch (e:Exception){
            e.printStackTrace()
            IKLog.d("InkeAnrTrace","获取消息等待时间错误，为0")
        }
        return 0L
    }

    /**
     * Runs 300 ms after startMonitor unless endMonitor cancels it first; it keeps the stack in
     * stackTrace for endMonitor and records the current time as the end, with empty end info.
     */
    private val lagCatchRunnable = Runnable {
        stackTrace = getCurrentStack()
        IKLog.d("InkeAnrTrace","耗时超过300ms,此时当前堆栈为:$stackTrace")
        // Reflection is only tried on API 23 and above; older versions record 0.
        messageWaitTime = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getCurrentMessageWaitingTime()
        } else {
            0
        }
        val messageInfo = MessageInfo(
            startTime,
            System.currentTimeMillis(),
            messageWaitTime,
            formatDateTimeMs(startTime),
            formatDateTimeMs(System.currentTimeMillis()),
            startInfo,
            "",
            stackTrace
        )
        pushWithTimeCheck(waitingMessageInfoList, messageInfo)
    }

    /**
     * getLooper returns null for a thread that has not started, so start must come first.
     */
    init {
        mLogThread.start()
        mIoHandler = Handler(mLogThread.looper)
    }

    /**
     * Builds a completed record from the fields set by startMonitor and endMonitor, plus the given
     * stack.
     */
    private fun addStackTrace(stackTraceList: List<String>) {
        val messageInfo = MessageInfo(
            startTime,
            endTime,
            messageWaitTime,
            formatDateTimeMs(startTime),
            formatDateTimeMs(endTime),
            startInfo,
            endInfo,
            stackTraceList
        )
        IKLog.d("InkeAnrTrace","添加耗时超过300毫秒的信息，耗时时间为:"+(endTime - startTime)
                + ",对应的堆栈为:" + stackTraceList
                + ",方法调用开始时间为:" + formatDateTimeMs(startTime)
                + ",方法调用结束时间为:" + formatDateTimeMs(endTime))
        pushWithTimeCheck(messageInfoList, messageInfo)
    }

    // 最早的一条记录超出 timeBlock 时移除，再把新记录放到队首
    private fun pushWithTimeCheck(
        list: LinkedList<MessageInfo>,
        info: MessageInfo,
        timeBlock: Long = TIME_LAST.toLong()
    ) {
        // Drops at most one entry per call: the tail, which is the oldest, if its start is more
        // than timeBlock ms ago. With the 30 s window, an entry started 40 s ago is removed. The
        // new record then goes to the head.
        list.peekLast()?.let {
            if (abs(System.currentTimeMillis() - it.startTime) > timeBlock) {
                list.pollLast()
            }
        }
        list.push(info)
    }

    private fun getCurrentStack(): MutableList<String> {
        val stackTraceList = mutableListOf<String>()
        val mainThread = Looper.getMainLooper().thread
        mainThread.stackTrace.forEach {
            val string = it.toString()
            stackTraceList.add(string)
        }
        return stackTraceList
    }

    //这里是函数正常退出后，分析耗时了
    fun endMonitor(endTime: Long, endInfo: String) {
        // Cancels first so a pending capture cannot run after the message has ended.
        mIoHandler?.removeCallbacks(lagCatchRunnable)

        this.endTime = endTime
        this.endInfo = endInfo
        val duration = endTime - startTime
        // Example: start 1000 and end 1450 give 450, which is over 300, so a record is added if a
        // stack was captured.
        if (duration > TIME_BLOCK) {
            IKLog.d("InkeAnrTrace","耗时时间为:$duration")
            if (stackTrace.isNotEmpty()) {
                addStackTrace(stackTrace)
            }
        }
    }

    //返回类型：List<MessageInfo>
    internal fun getBlockInfo(): List<MessageInfo> {
        // A message recorded in both lists keeps the same startTime, so distinctBy keeps the
        // messageInfoList copy, which has end info; the result is newest first.
        return (messageInfoList + waitingMessageInfoList)
            .distinctBy { it.startTime }
            .sortedWith(StartTimeComparator())
    }

    //返回类型：String
    fun getMainThreadStack(): String {
        val syncSb = StringBuilder()

        //当前堆栈
        val mainThread = Looper.getMainLooper().thread
        val stackTrace = mainThread.stackTrace
        syncSb.append("下面是主线程的当前堆栈:").append('\n')
        stackTrace.forEach {
            syncSb.append(it.toString()).append('\n')
        }
        syncSb.append('\n')

        //耗时堆栈
        val messageInfoList = getBlockInfo()
        // Each block prints its start and end strings, wait time and duration in ms, then its
        // saved stack.
        messageInfoList.forEach {
            syncSb.append(" 开始时间为:")
                .append(it.startTimeString)
                .append(",结束时间为:")
                .append(it.endTimeString)
                .append(", 消息等待时间为:")
                .append(it.waitTime)
                .append(" 毫秒\n")
                .append(" 此次堆栈耗时:")
                .append(it.endTime - it.startTime)
                .append(" 毫秒")
            syncSb.append('\n')
            it.stackTraceList.forEach {
                syncSb.append(it).append('\n')
            }
            syncSb.append('\n')
        }
        return syncSb.toString()
    }

    fun startMonitor(startTime: Long, startInfo: String) {
        this.startTime = startTime
        this.startInfo = startInfo
        this.startUptimeMillis = SystemClock.uptimeMillis()
        // Removes any capture still pending from an earlier start, so only one capture is ever
        // scheduled.
        mIoHandler?.removeCallbacks(lagCatchRunnable)
        mIoHandler?.postDelayed(lagCatchRunnable, TIME_BLOCK)
    }
}
