/*
 * Sets up and toggles crash capture. init queues a CrashFileCleaner on the IO executor and
 * initialises the native handler with a log directory. onStart and onStop switch the native and
 * Java handlers together, and onConfig starts or stops the plugin from the config's allowed report
 * types.
 */
package com.galleza.common.apm.apmcore.baseplugins.crash

import android.app.Application
import app.apm.util.printApmLog
import app.apm.util.tryStart
import app.apm.util.tryStop
import app.monitor.core.PrinterLogType
import app.crash.cleanup.CrashFileCleaner
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse
import com.quavatro.ingkee.logger.IKLog

class CrashPlugin : BasePlugin() {

    companion object {
        val TAG = PrinterLogType("CrashPlugin")
    }

    @JvmField
    val nativeCrashLogsDir = lazy {
        IKApm.application?.getExternalFilesDir("inke_crash_native_temp")?.toString() ?: ""
    }

    override fun init(application: Application) {
        IKLog.d("APM_CRASH", "初始化Crash插件")
        IKApm.ioExecutor.execute(CrashFileCleaner(this))
        NativeCrashHandler.init(NativeCrashParameters(logDir = nativeCrashLogsDir.value))
    }

    override fun onStart() {
        NativeCrashHandler.start()
        tryStart(JavaCrashHandler)
    }

    override fun onStop() {
        NativeCrashHandler.stop()
        tryStop(JavaCrashHandler)
    }

    override fun onConfig(config: ConfigResponse?) {
        // Only an entry typed "CRASH" enables capture; a null config or a null anywhere in the
        // chain counts as disabled.
        val enabled = config?.apm?.allowedReportTypes?.any { it.type == "CRASH" } == true
        if (!enabled) {
            stop()
            IKLog.d("APM_CRASH", "关闭Crash插件")
            ApmLogPrinterManager.printApmLog(TAG, "关闭Crash捕获")
        } else {
            start()
            IKLog.d("APM_CRASH", "开启Crash插件")
            ApmLogPrinterManager.printApmLog(TAG, "开启Crash捕获")
        }
    }
}
