/*
 * Detects ANRs by combining a native signal hook with a Java check of the main thread's message
 * queue, then assembles the report that is handed to a listener. initParameter stores the file
 * paths, application and listener, then calls start, which runs native init only if the library
 * loaded. Callbacks such as onANRDumped and onNativeBacktraceDumped first check whether the head
 * message of the main queue is overdue past a foreground or background threshold. If it is, they
 * collect the main-thread stack and the processes in error state into shared string fields.
 * anrWriteMainThreadStackCallback reads the trace file and passes those strings to the listener,
 * whose callback clears them and notifies native code.
 */
package com.galleza.common.apm.apmcore.baseplugins.anr

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.Message
import android.os.MessageQueue
import android.os.SystemClock
import androidx.annotation.Keep
import apm.anr.AnrPlugin
import app.apm.util.printApmLog
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.quavatro.ingkee.logger.IKLog
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keep stops shrinking from removing or renaming this object, because native code binds the
 * external and callback methods by name.
 */
@Keep
object SignalAnrTracer {

    const val TAG = "SignalAnrTracer"

    /*
     *ANR trace 文件存放的地址
     * */
    private var sAnrTraceFilePath = ""
    /**
     * Passed to native init and read back by onPrintTrace.
     */
    private var sPrintTraceFilePath = ""
    /**
     * Filled by dumpErrorStatusInfo and emptied by writeMainTrace once the list has been folded
     * into dumpInfoListString.
     */
    private var dumpInfoList: ArrayList<String> = ArrayList()
    /**
     * Holds the head message's when minus the current uptime, so a negative value means it is
     * overdue. For example, -3000 means it is 3 s late.
     */
    private var anrMessageWhen: Long = 0
    @SuppressLint("StaticFieldLeak")
    private var sApplication: Application? = null
    private var hasInstance: Boolean = false
    private var sSignalAnrDetectedListener: SignalAnrDetectedListener? = null
    /**
     * Chooses between the foreground and background thresholds in isMainThreadBlocked and is set
     * from outside through setCurrentForeground.
     */
    private var currentForeground: Boolean = false
    private var isMainBlocked: Boolean = false
    /**
     * True only between a native init and the matching nativeFreeSignalAnrDetective, so that stop
     * never frees something that was never set up.
     */
    private var hasInit = AtomicBoolean(false)
    private var mainThreadStackTraceString: String = ""
    private var dumpInfoListString: String = ""
    private var onAnrDumpedTimeStamp: Long = 0
    private var anrMessageString: String = ""
    private var nativeSystemDumpStackTrace: String = ""
    private var nativeTraceFormatterString: String = ""
    /**
     * Set by confirmRealAnr and used by onNativeBacktraceDumped to drop repeat calls inside
     * ANR_DUMP_MAX_TIME.
     */
    private var lastReportedTimeStamp: Long = 0
    /**
     * True only while confirmRealAnr writes its report, which marks the output as
     * main-thread-only.
     */
    private var isSIGSpecial: Boolean = false
    /**
     * The head message must be more than 2000 ms overdue in the foreground, or 10000 ms in the
     * background, to count as blocked.
     */
    private const val FOREGROUND_MSG_THRESHOLD = -2000L
    private const val BACKGROUND_MSG_THRESHOLD = -10000L
    private const val ANR_DUMP_MAX_TIME = 20 * 1000

    private var libraryLoaded = false

    /**
     * Runs on first access to the object. If loading fails, libraryLoaded stays false, so start
     * skips native init and stop never calls native free.
     */
    init {
        try {
            System.loadLibrary("anr-trace")
            libraryLoaded = true
            ApmLogPrinterManager.printApmLog(AnrPlugin.logTag, "开始初始化Anr监控")
        } catch (e: Throwable) {
            e.printStackTrace()
            IKLog.d("InkeAnrTrace", "加载so库异常，信息为:${e.message}")
        }
    }

    fun getCurrentForeground(): Boolean {
        return currentForeground
    }

    fun setCurrentForeground(currentForeground: Boolean) {
        this.currentForeground = currentForeground
    }

    /**
     * The paths must be stored here before start hands them to native init. A second call does not
     * re-init until stop clears hasInit.
     */
    fun initParameter(
        application: Application,
        anrTraceFilePath: String,
        printTraceFilePath: String,
        sSignalAnrDetectedListener: SignalAnrDetectedListener? = null
    ) {
        this.hasInstance = true
        this.sAnrTraceFilePath = anrTraceFilePath
        this.sPrintTraceFilePath = printTraceFilePath
        this.sApplication = application
        this.sSignalAnrDetectedListener = sSignalAnrDetectedListener
        start()
    }

    fun start() {
        // The flag keeps native init to one call per start/stop pair; stop clears it so
        // restartInstallSig can install again.
        // Without libanr-trace the signal hook is not installed; the Java monitor keeps running.
        if (!hasInit.get() && libraryLoaded) {
            nativeInitSignalAnrDetective(sAnrTraceFilePath, sPrintTraceFilePath)
            hasInit.set(true)
        }
    }

    @JvmStatic
    private fun confirmRealAnr(forced: Boolean) {
        lastReportedTimeStamp = System.currentTimeMillis()
        IKLog.d(TAG, "开始调用confirmRealAnr方法")
        isMainBlocked = isMainThreadBlocked()
        if (isMainBlocked) {
            isSIGSpecial = true
            IKLog.d("InkeAnrTrace", "主线程此时卡死了，可以确认是发生了anr，只写入主线程的堆栈,因为此时并没有dump堆栈")
            writeMainTrace()
            onANRDumpTrace()
            IKLog.d("InkeAnrTrace", "成功上报到Trace平台")
            isSIGSpecial = false
        } else {
            IKLog.d("InkeAnrTrace", "主线程并没有卡死")
        }
    }

    /**
     * Reads the ANR trace file into nativeTraceFormatterString and forwards it to the listener
     * with the stack strings and block info. The strings are cleared, and native code is notified,
     * only when the listener invokes the callback; with no listener, they stay set.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun anrWriteMainThreadStackCallback() {
        getPlugin()?.log("开始上报 ANR 信息到服务器")
        val startTime = System.currentTimeMillis()
        nativeTraceFormatterString = TraceUtils.printFileByLine(TAG, sAnrTraceFilePath)
        val endTime = System.currentTimeMillis()
        IKLog.d("InkeAnrTrace", "写入Trace文件耗时:${endTime - startTime} 毫秒")
        sSignalAnrDetectedListener?.onSignalAnrDetected(
            mainThreadStackTraceString,
            nativeSystemDumpStackTrace,
            MessageQueueMonitor.getBlockInfo().map {
                it.stackTraceList
            }, nativeTraceFormatterString
        ) {
            resetMessageInfo()
            notifyReportSuccess()
        }
    }

    /**
     * Rebuilds dumpInfoList with one formatted entry per process in error state. If there is no
     * application or the list is null, it returns early and leaves the list empty.
     */
    private fun dumpErrorStatusInfo() {
        dumpInfoList.clear()
        try {
            if (sApplication == null) return
            val mActivityManager =
                sApplication?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val list = mActivityManager.processesInErrorState ?: return
            for (processErrorStateInfo in list) {
                StringBuilder().apply {
                    appendLine()
                    appendLine(" Pid=${processErrorStateInfo.pid}")
                    appendLine(" ProcessName=${processErrorStateInfo.processName}")
                    appendLine(" ShortMessage=${processErrorStateInfo.shortMsg}")
                    appendLine(" LongMessage =${processErrorStateInfo.longMsg}")
                    appendLine()
                    appendLine(" StackTrace=${processErrorStateInfo.stackTrace}")
                    appendLine()
                    dumpInfoList.add(toString())
                }
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    @JvmStatic
    @SuppressLint("DiscouragedPrivateApi")
    fun isMainThreadBlocked(): Boolean {
        try {
            val queue: MessageQueue = Looper.getMainLooper().queue
            queue.javaClass.run {
                this.getDeclaredField("mMessages").apply {
                    isAccessible = true
                }.get(queue)?.let {
                    val message = it as Message
                    //获取Message阻塞的时间
                    anrMessageString = message.toString()
                    val time = message.`when` - SystemClock.uptimeMillis()
                    //根据前后台距离阻塞时间阈值大小如果当前时间已经大于了我们设定的阈值，可以判断是发生了ANR
                    IKLog.d("InkeAnrTrace", "阻塞时间为:${time}")
                    anrMessageWhen = time
                    val limited =
                        if (currentForeground) FOREGROUND_MSG_THRESHOLD else BACKGROUND_MSG_THRESHOLD
                    if (time < limited) {
                        return true
                    }
                }
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            IKLog.d("InkeAnrTrace", "判断主线程是否卡顿发生异常，信息为:${e.message}")
        }
        return false
    }

    @JvmStatic
    fun resetMessageInfo() {
        mainThreadStackTraceString = ""
        dumpInfoListString = ""
        nativeSystemDumpStackTrace = ""
        nativeTraceFormatterString = ""
    }

    /**
     * native方法名不能变
     * jni.h不能写错
     */
    @JvmStatic
    external fun nativeInitSignalAnrDetective(anrFilePath: String, printStackFilePath: String)
    @JvmStatic
    external fun writeMainThreadStack(isSigSpecial: Boolean, mainThreadStack: String)
    @JvmStatic
    external fun notifyReportSuccess()
    @JvmStatic
    external fun nativeFreeSignalAnrDetective()
    @JvmStatic
    external fun nativePrintTrace()

    //提供给Native层调用的方法
    @JvmStatic
    fun onNativeBacktraceDumped() {
        val timeGap = System.currentTimeMillis() - lastReportedTimeStamp
        if (timeGap < ANR_DUMP_MAX_TIME) {
            IKLog.d("InkeAnrTrace", "上报太频繁，需要返回")
            return
        }
        IKLog.d("InkeAnrTrace", "调用了onNativeBacktraceDumped方法,这里上报主线程堆栈就好了")
        confirmRealAnr(false)
    }

    @JvmStatic
    fun onANRDumped() {
        getPlugin()?.log("收到 ANR 信号")
        onAnrDumpedTimeStamp = System.currentTimeMillis()
        isMainBlocked = isMainThreadBlocked()
        if (isMainBlocked) {
            IKLog.d("InkeAnrTrace", "主线程此时卡死了，开始处理主线程堆栈写入")
            writeMainTrace()
        } else {
            IKLog.d("InkeAnrTrace", "主线程并没有卡死，直接忽略")
        }
    }

    @JvmStatic
    fun onANRDumpTrace() {
        try {
            IKLog.d("InkeAnrTrace", "Native写入文件成功,这里写入Java主线程调度信息")
            if (mainThreadStackTraceString.isNotEmpty() || dumpInfoListString.isNotEmpty()) {
                StringBuilder().apply {
                    appendLine()
                    if (isSIGSpecial) {
                        appendLine("本次堆栈只有主线程耗时堆栈信息 ：")
                    }
                    appendLine(mainThreadStackTraceString)
                    appendLine(dumpInfoListString)
                    writeMainThreadStack(isSIGSpecial, toString())
                }
            }
        } catch (throwable: Throwable) {
            IKLog.d("InkeAnrTrace", "Native写入文件成功,写入Java主线程调度信息发生异常，异常信息为:${throwable.message}")
            throwable.printStackTrace()
        }
    }

    //提供给Native层调用的方法
    @JvmStatic
    fun onPrintTrace() {
        try {
            TraceUtils.printFileByLine(TAG, sPrintTraceFilePath)
        } catch (throwable: Throwable) {
        }
    }

    @JvmStatic
    fun writeMainTrace() {
        writeMainThreadStackInfo()
        dumpErrorStatusInfo()
        if (dumpInfoList.size > 0) {
            StringBuilder().apply {
                for (message in dumpInfoList) {
                    append("  ============   ").appendLine()
                    append("Start DumpInfo ").appendLine()
                    append(message).appendLine()
                    append("End DumpInfo ").appendLine()
                    append(" ============= ").appendLine()

                }
            }.also {
                dumpInfoListString = it.toString()
                dumpInfoList.clear()
            }
        }
    }

    @JvmStatic
    fun writeMainThreadStackInfo() {
        mainThreadStackTraceString = ""
        MessageQueueMonitor.getMainThreadStack().let {
            if (it.isNotEmpty() && it != "{}") {
                StringBuilder().apply {
                    appendLine()
                    appendLine("==== Start MainThread MessageQueue  StackTrace =====")
                    appendLine()
                    appendLine(it)
                    appendLine("==== End MainThread MessageQueue  StackTrace ======")
                    appendLine()
                    appendLine(" Anr Message Start Time:$anrMessageWhen,anrMessageString is :$anrMessageString")
                }.also {
                    mainThreadStackTraceString = it.toString()
                }
            }
        }
    }

    @JvmStatic
    fun nativeAnrTraceString(content: String) {
        getPlugin()?.log("收到 Native ANR 信息.")
        nativeSystemDumpStackTrace = content
    }

    private fun getPlugin(): AnrPlugin? {
        return IKApm.getPlugin(AnrPlugin::class.java)
    }

    /**
     * stop clears hasInit first; without it, start would skip native init.
     */
    fun restartInstallSig() {
        stop()
        start()
    }

    fun stop() {
        if (hasInit.get()) {
            nativeFreeSignalAnrDetective()
            hasInit.set(false)
        }
    }

    /**
     * The callback must be invoked once reporting is done, or the report strings are never reset
     * and native code is not told that reporting succeeded.
     */
    interface SignalAnrDetectedListener {
        fun onSignalAnrDetected(
            mainThreadStack: String,
            catchStackString: String,
            blockInfo: List<List<String>>,
            nativeTraceFormatterString: String,
            callback: () -> Unit
        )
    }
}
