/*
 * Measures cold-start time and reports it once. init fixes a start time: the value in StartupHook
 * if one was recorded, otherwise the current uptime. The first Resumed event from an activity
 * outside launcherActivities sends the elapsed uptime as a STARTUP record through
 * CommonAbnormalManager with ReportNow. onConfig starts the plugin only when the server config
 * allows STARTUP and nothing has been reported yet. onStart and onStop add and remove the plugin
 * as an activity lifecycle observer, and the plugin stops itself after its single report.
 */
package com.galleza.common.apm.apmcore.baseplugins.startup

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import app.apm.util.printApmLog
import app.monitor.core.ActivityLifecycleCallback
import app.monitor.core.PrinterLogType
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager
import com.galleza.common.apm.apmcore.managers.ActivityLifecycle
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse
import com.quavatro.ingkee.logger.IKLog
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 启动耗时Apm
 *
 * 启动结束时间为首个页面（非Launcher）的resume函数，用于计算冷启动耗时
 */
class StartupPlugin(
        private val launcherActivities: List<Class<out Activity>>
) : BasePlugin(), ActivityLifecycleCallback {

    companion object {
        private val logger = PrinterLogType("StartupPlugin")
    }

    /**
     * Set to true once any activity listed in launcherActivities delivers a lifecycle event.
     */
    private val hasShowLauncherActivity by lazy { AtomicBoolean(false) }
    /**
     * The compareAndSet below lets only the first qualifying resume report, even if events arrive
     * on several threads.
     */
    private val hasReportStartup by lazy { AtomicBoolean(false) }
    /**
     * Stays 0 until init runs, which is why a value <= 0 at report time is treated as not
     * initialised.
     */
    private val appStartupTime by lazy { AtomicLong() }
    override fun onStart() {
        AppLifecycleManager.activityLifecycleObservers += this
    }

    override fun onStop() {
        AppLifecycleManager.activityLifecycleObservers -= this
    }


    override fun init(application: Application) {
        // If the hook was never set, timing starts at plugin init rather than at process start.
        appStartupTime.set(StartupHook.applicationStartUptime.get() ?: SystemClock.uptimeMillis())
        IKLog.d("APM_STARTUP", "Startup Plugin初始化完成.")
        ApmLogPrinterManager.printApmLog(logger, "初始化Startup插件, 进程启动时间: ${StartupHook.applicationStartUptime.get()}")
    }

    override fun onActivityChanged(activity: Activity, lifecycle: ActivityLifecycle) {

        launcherActivities
                .takeIf { list ->
                    // 记录的主页面中含有当前订阅Activity
                    list.contains(activity.javaClass)
                }
                ?.apply {
                    // 如果所有的Activity中都不含有当前Activity，忽略
                    hasShowLauncherActivity.set(true)
                }


        if (
            // 当前为Resumed
            lifecycle == ActivityLifecycle.Resumed &&
            // 非Launcher页面
            launcherActivities.contains(activity.javaClass).not() &&
            // 可以上报
            hasReportStartup.compareAndSet(false, true)
        ) {
            // 开始时间
            val startTime = appStartupTime.get()
            // Even on this branch the flag has already flipped and stop() follows, so no later
            // resume will try again.
            if (startTime <= 0) {
                ApmLogPrinterManager.printApmLog(logger, "进程启动耗时未初始化.", true)
            } else {
                // Example: start 1200, first non-launcher resume at 3450, so the offset is 2250
                // ms.
                val offset = SystemClock.uptimeMillis() - startTime
                ApmLogPrinterManager.printApmLog(logger, "启动耗时：$offset ms.")
                ApmReportData(
                        "STARTUP",
                        activity.javaClass.name,
                        activity.javaClass.name,
                        offset
                ).let {
                    // ReportNow with no env data posts the record directly and saves it to the
                    // database if the post fails.
                    CommonAbnormalManager.submitAsync(it, null, CommonAbnormalManager.AbnormalDealStrategy.ReportNow)
                }
            }
            stop()
        }
    }

    override fun onConfig(response: ConfigResponse?) {
        // Once a report has been sent, any later config only stops the plugin.
        if (!hasReportStartup.get()) {
            // A null response or any missing field makes the chain null, which is not true, so the
            // plugin is turned off.
            if (
                response?.apm?.allowedReportTypes?.any { it.type == "STARTUP" } == true
            ) {
                ApmLogPrinterManager.printApmLog(logger, "开启Startup插件.")
                start()
                return
            } else {
                ApmLogPrinterManager.printApmLog(logger, "关闭Startup插件.")
            }
        }
        stop()
    }
}
