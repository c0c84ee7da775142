/*
 * Counts main-thread lags via a two-second timeout and reports once enough of them cluster within
 * one window. While started, it observes MainThreadMsgDetector. Each onDispatchMessage posts
 * message 1 to a worker-thread handler delayed by 2000 ms, and each onMessage removes that
 * message. If the message is not removed in time, handleMessage counts a lag. Reaching the limit
 * within the window captures and hashes the main-thread stack and submits a LAG record.
 */
package com.galleza.common.apm.apmlag

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import app.apm.util.collectEnvInfo
import app.apm.util.formatStackTrace
import app.apm.util.md5
import apm.cache.Schedulable
import app.lag.LagPlugin
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager.AbnormalDealStrategy
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager
import com.galleza.common.apm.apmcore.managers.MainThreadMsgDetector
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData
import com.galleza.common.apm.apmcore.utils.getMainLooper
import com.galleza.common.apm.apmcore.utils.getWorkerLooper
import com.galleza.common.apm.apmlag.model.LagAbnormalInfo
import com.galleza.common.apm.apmlag.model.LagData
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

object LagDetector : Schedulable, MainThreadMsgDetector.MessageObserver {
    override val state = AtomicBoolean(false)

    // 卡顿检测周期，发送卡顿事件的条件需要在该时间段内
    val checkLagDuration by lazy { AtomicLong(60000) }
    // 检测周期内达到该卡顿次数才上报
    val limitLagTimesInDuration by lazy { AtomicInteger(5) }
    /**
     * Window start; being lazy, it is first set during the first lag, which therefore counts at
     * offset zero.
     */
    private val lastCheckTime by lazy { AtomicLong(SystemClock.uptimeMillis()) }
    private val lagTimesInInterval by lazy { AtomicInteger(0) }

    override fun onMessage(msg: String) {
        lagReportHandler.removeMessages(1)
    }

    override fun onDispatchMessage(msg: String) {
        lagReportHandler.sendEmptyMessageDelayed(1, 2000)
    }

    override fun onStart() {
        MainThreadMsgDetector.msgObservers.add(this)
    }

    override fun onStop() {
        MainThreadMsgDetector.msgObservers.remove(this)
    }

    private val lagReportHandler by lazy {
        // 等待工作线程的 Looper 就绪
        var looper: Looper?
        do {
            // Spins without pausing until the worker Looper exists, so the first use of
            // lagReportHandler blocks its caller meanwhile.
            looper = getWorkerLooper()
        } while (looper == null)
        object : Handler(looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                val plugin = IKApm.getPlugin(LagPlugin::class.java)
                if (msg.what == 1) {
                    plugin?.log("探测到卡顿.")
                    val time = SystemClock.uptimeMillis()
                    // 当发现大于设定的卡顿检测周期内没有发生，则重新记数
                    if (time - lastCheckTime.get() >= checkLagDuration.get()) {
                        lagTimesInInterval.set(1)
                        lastCheckTime.set(time)
                        return
                    }
                    // With defaults 60000 and 5, lags at 0, 8, 20, 35 and 50 s into a window reach
                    // 5, report, and reset the count to 0; a lag 60 s or more in restarts the
                    // window at 1 without reporting.
                    if (lagTimesInInterval.addAndGet(1) >= limitLagTimesInDuration.get()) {
                        lagTimesInInterval.set(0)
                        lastCheckTime.set(time)
                        // Read from the worker thread when the timeout fires; identical stacks
                        // give the same md5, which is used as abnormalHash.
                        val javaStack = getMainLooper().thread.stackTrace.formatStackTrace()
                        val apmEventData = ApmReportData(
                            reportType = "LAG",
                            title = AppLifecycleManager.getTopActivityName() ?: "", // 当前卡顿的时候页面的的顶层页面
                            abnormalHash = javaStack?.md5()
                        )
                        val deviceInfo = collectEnvInfo(
                            LagAbnormalInfo(anrLagInfo = LagData(javaStack ?: ""))
                        )
                        plugin?.log("保存卡顿到本地.")
                        CommonAbnormalManager.submitAsync(apmEventData, deviceInfo, AbnormalDealStrategy.SaveAndCheckLimit)
                    }
                }
            }
        }
    }
}
