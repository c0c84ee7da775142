/*
 * Holds the process-wide APM state and coordinates its registered plugins. Initialization data
 * sits in an atomic reference, and the login and business-host flags gate a remote config fetch
 * that normally runs once. onUserLogin marks the first login and calls requestConfigAndCheckState.
 * That method runs ConfigFetchTask on the IO executor, and the task's callback either stops every
 * plugin or flushes pending reports, starts the plugins and passes them the config. Start and stop
 * toggle apmRunningState with compare-and-set, so each transition happens once unless forced.
 */
package com.galleza.common.apm.apmcore

import android.app.Application
import android.content.SharedPreferences

import apm.core.config.AppDataAccessor
import apm.core.config.ConfigFetchTask
import apm.core.config.LogReportTask
import app.abnormal.report.ReportFlushTask
import app.monitor.core.PrinterLogType
import app.monitor.socket.SocketEventRegistry

import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager.AbnormalDealStrategy
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmConfig
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData
import com.quavatro.ingkee.logger.IKLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

import okhttp3.OkHttpClient

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object IKApm {
    @JvmField
    val logger: PrinterLogType = PrinterLogType("ApmCore")
    @JvmField
    val plugins = ConcurrentHashMap<Class<out BasePlugin>, BasePlugin>()
    @JvmField
    val state = IKApmState()
    /**
     * Starts as a null reference, and getSocketMessengerRef hands out this same AtomicReference so
     * callers can set the registry later.
     */
    private val socketMessenger by lazy { AtomicReference<SocketEventRegistry>(null) }
    /**
     * Tasks run on coroutine IO dispatcher threads, so the config callback, plugin start/stop and
     * onConfig all run off the caller's thread.
     */
    val ioExecutor: Executor by lazy { Dispatchers.IO.asExecutor() }

    @JvmField
    var sharedPreferences: SharedPreferences? = null

    data class InitData(
        val application: Application,
        val okHttpClient: OkHttpClient,
        val appName: String,
        val appVersion: String,
        val isTestEnv: Boolean,
        val dataAccessor: AppDataAccessor?,
        /**
         * APM 的初始化时间
         */
        val startupTimestamp: Long,
        /**
         * APM 的初始化可阅读的时间
         */
        val startupTimeFormatString: String,
        /**
         * 从系统开格到 APM 初始化的间隔
         */
        val startupUpTimestamp: Long,
        /**
         * 该次会话的 ID
         */
        val appSession: String?,
    )

    data class IKApmState(
        @JvmField val initDataRef: AtomicReference<InitData?> = AtomicReference(null),
        @JvmField val businessHost: AtomicReference<String?> = AtomicReference(null),
        /**
         * APM 模块是否处于运行中状态
         */
        val apmRunningState: AtomicBoolean = AtomicBoolean(false),
        /**
         * 是否执行过登录操作
         */
        val hasInvokeLogin: AtomicBoolean = AtomicBoolean(false),
        /**
         * 是否执行过配置请求
         */
        val hasRequestConfig: AtomicBoolean = AtomicBoolean(false),
    )

    /**
     * Stays null until something sets state.initDataRef, and callers then return early or fall
     * back to defaults.
     */
    val initData: InitData? get() = state.initDataRef.get()

    val application: Application? get() = initData?.application

    fun getStartupTimestamp(): Long {
        return initData?.startupTimestamp ?: 0
    }

    /**
     * 用户登录，通过会话拉取远端配置
     */
    fun onUserLogin(isCheckSession: Boolean) {
        // 首次登录
        if (state.hasInvokeLogin.compareAndSet(false, true)) {
            logApm(msg = "用户登录, isCheckSession: $isCheckSession")
            // 请求远端配置接口
            requestConfigAndCheckState(isForce = false)

            CommonAbnormalManager.submitAsync(
                ApmReportData(reportType = "LOGIN"), null, strategy = AbnormalDealStrategy.ReportNow
            )
        } else {
            if (isCheckSession) return
            logApm(msg = "用户登录, isCheckSession: $isCheckSession")
            CommonAbnormalManager.submitAsync(
                ApmReportData(reportType = "LOGIN"), null, strategy = AbnormalDealStrategy.ReportNow
            )
        }
    }

    fun reportApmLogs(logsType: String, logsContent: String) {
        CommonAbnormalManager.handleAbnormal(
            ApmReportData(reportType = "APM_LOGS", title = logsType, diagnosis = logsContent),
            null,
            strategy = AbnormalDealStrategy.OnlySave,
        )
    }

    /**
     * 请求远程配置接口，配置 APM 本次的状态
     */
    fun requestConfigAndCheckState(isForce: Boolean) {
        val initData = this.initData ?: return
        val nowState = state
        val nowBusinessHost = nowState.businessHost
        val nowHasInvokeLogin = nowState.hasInvokeLogin
        val nowHasRequestConfig = nowState.hasRequestConfig
        // Short-circuiting means the hasRequestConfig flag is consumed only once login and host
        // are both present. For example, a first non-forced call sets the flag and fetches, a
        // second non-forced call is skipped, and an isForce call fetches again.
        if (nowHasInvokeLogin.get() && nowBusinessHost.get() != null && (nowHasRequestConfig.compareAndSet(
                false, true
            ) || isForce)
        ) {
            ioExecutor.execute(
                ConfigFetchTask(
                    initData.appName, initData.appSession
                ) { configResponse, _ ->
                    val apmInfo: ApmConfig? = configResponse?.apm
                    // APM is closed when there is no response, no apm section, or isOpen holds any
                    // value other than 1.
                    if (configResponse == null || apmInfo == null || apmInfo.isOpen != 1) {
                        // Plugins are stopped only if they were running, so repeated closed
                        // configs don't stop them twice, but the log line is written every time.
                        if (nowState.apmRunningState.compareAndSet(true, false)) {
                            plugins.forEach {
                                it.value.stop()
                            }
                        }
                        logApm(msg = "关闭APM")
                    } else {
                        ioExecutor.execute(ReportFlushTask.instance)

                        // Because isForce is false, a forced refetch while running won't restart
                        // plugins; it only delivers the new config through onConfig.
                        startPlugins(isForce = false)

                        logApm(msg = "开启APM")
                        plugins.forEach {
                            it.value.onConfig(configResponse)
                        }
                    }
                },
            )
        }
    }

    fun startPlugins(isForce: Boolean) {
        val nowState = state
        if (nowState.apmRunningState.compareAndSet(false, true) || isForce) {
            plugins.forEach {
                it.value.start()
            }
        }
    }

    fun <T : BasePlugin> getPlugin(pluginClass: Class<T>): T? {
        // The unchecked cast relies on the map key matching the value's class, and it yields null
        // when nothing is registered.
        return plugins[pluginClass] as? T
    }

    fun getSocketMessengerValue(): SocketEventRegistry? {
        return getSocketMessengerRef().get()
    }

    fun getSocketMessengerRef(): AtomicReference<SocketEventRegistry> {
        return socketMessenger
    }

    /**
     * Writes to IKLog and also to the APM printer through the shared logger.
     */
    fun logApm(msg: String, isError: Boolean = false) {
        if (isError) {
            IKLog.e("APM", msg)
        } else {
            IKLog.d("APM", msg)
        }
        ApmLogPrinterManager.printLog(logger, msg, isError)
    }

    /**
     * Stored (OnlySave) from the IO executor, like reportApmLogs but off the caller's thread.
     */
    fun sendLogs(logsType: String, logsContent: String) {
        ioExecutor.execute(LogReportTask(logsType, logsContent))
    }
}
