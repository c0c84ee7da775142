/*
 * Connects the behavior-tracing library to the APM plugin lifecycle. startNormal initializes
 * BehaviorTrace with eventListener and starts the reporter, and stopNormal stops both. Each traced
 * event must pass the scene whitelist in allowedScenes before it is logged and added to the event
 * pool that the reporter reads from. onConfig rebuilds that whitelist from the server config and
 * calls stop() unless USERINFO is an allowed report type.
 */
package com.galleza.common.apm.apmcore.baseplugins.behavior

import android.app.Application

import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse
import com.wellara.behaviortrace.BehaviorTrace
import com.wellara.behaviortrace.models.Event
import com.quavatro.ingkee.logger.IKLog

import apm.sdk.core.impl.common.plugins.behavior.BehaviorEventsPool
import apm.sdk.core.impl.common.plugins.behavior.isAllowed
import apm.sdk.core.impl.common.log.LogTag
import apm.sdk.core.impl.common.log.printer.printLog

import java.util.concurrent.atomic.AtomicReference

class BehaviorPlugin(private val behaviorEnabled: Boolean = true) : BasePlugin() {
    private val behaviorEventsPool by lazy { BehaviorEventsPool(500, 20, 50) }
    /**
     * Holds null until onConfig first runs, so events that arrive before any config are checked
     * against a null list.
     */
    private val allowedScenes = AtomicReference<List<String>>()
    private val eventListener: (Event) -> Unit = {
        if (it.isAllowed(allowedScenes.get())) {
            ApmLogPrinterManager.printLog(logger, "用户行为事件 页面名 -> ${it.sceneName}, 父页面名 -> ${it.parentSceneName}，" +
                    " 类型 -> ${it::class.java.simpleName}")
            IKLog.d("APM_BEHAVIOR", "New Behavior Event: $it")
            behaviorEventsPool.add(it)
        }
    }
    /**
     * Built lazily over the same pool that eventListener fills, so the reporter reads exactly the
     * events that passed the whitelist.
     */
    private val reporter by lazy {
        BehaviorEventsReporter(behaviorEventsPool)
    }

    companion object {
        private val logger = LogTag("BehaviorPlugin")
    }

    override fun onConfig(response: ConfigResponse?) {
        super.onConfig(response)
        // A missing apm section or scene list gives an empty whitelist; otherwise only each
        // entry's sceneName is kept, so three scene objects give a list of three names.
        val scenes: List<String> = when(val scenes = response?.apm?.behaviorScenes) {
            null -> emptyList()
            else -> arrayListOf<String>().apply {
                ensureCapacity(10)
                addAll(scenes.map { it.sceneName })
            }
        }
        setAllowedScenes(scenes)
        ApmLogPrinterManager.printLog(logger, "用户行为追踪白名单 -> $scenes")

        // A null config, a missing type list, or a list without a USERINFO entry all evaluate to
        // false here, so tracing stays on only when USERINFO is listed.
        if(!(response?.apm?.allowedReportTypes?.any { it.type == "USERINFO" } ?: false)) {
            stop()
            IKLog.d("APM", "Close Behavior")
            ApmLogPrinterManager.printLog(logger, "关闭用户行为追踪")
        } else {
            ApmLogPrinterManager.printLog(logger, "开启用户行为追踪")
        }
    }

    override fun onInit(application: Application) {
        super.onInit(application)
        IKLog.d("APM_BEHAVIOR", "用户行为插件初始化")
    }

    override fun startNormal() {
        application?.also {
            // Init is skipped when BehaviorTrace already reports itself initialized, so a repeated
            // start does not register eventListener again from here; behaviorEnabled is passed
            // straight through.
            if (!BehaviorTrace.isInitialized() && it != null) {
                BehaviorTrace.init(it, listOf(eventListener),
                        behaviorEnabled, false, false, true, true, false)
            }
        }
        // This runs even when application is null, so the reporter can start although tracing was
        // never initialized.
        reporter.start()
    }

    override fun stopNormal() {
        BehaviorTrace.stop()
        reporter.stopReport()
    }

    private fun setAllowedScenes(scenes: List<String>) {
        IKLog.d("APM_BEHAVIOR", "Behavior events: $scenes")
        // Each config replaces the stored list, so later scene lists take effect.
        allowedScenes.set(scenes)
    }
}
