/*
 * Turns ANR capture on or off from the APM backend config, and passes foreground state to the
 * signal tracer. The host hands onConfig the server response. If the allowed report types include
 * an entry whose type is "ANR", the plugin calls start(); otherwise it calls stop(). Both branches
 * also write a debug log and an APM log line. The onStart and onStop hooks delegate to the
 * process-wide AnrManager, while onForeground and onBackground set a flag on SignalAnrTracer.
 */
package apm.anr;

import android.app.Application;

import app.apm.util.ApmUtils;

import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;
import com.galleza.common.apm.apmcore.baseplugins.anr.AnrManager;
import com.galleza.common.apm.apmcore.baseplugins.anr.SignalAnrTracer;
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager;
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmConfig;
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse;
import com.galleza.common.apm.apmcore.model.reportnetwork.SubType;
import com.quavatro.ingkee.logger.IKLog;

import app.monitor.core.PrinterLogType;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ANR 异常上报
 *
 * 1. ANR监控入口。
 * 2. ANR插件控制（APM后台开关）
 */
public final class AnrPlugin  extends BasePlugin {
    @NotNull
    @Override
    public PrinterLogType getLogType() {
        return logTag;
    }

    @NotNull
    @Override
    public String getLogTag() {
        return pluginName;
    }

    @Override
    public void onConfig(@Nullable ConfigResponse config) {
        // Defaults to stopping, so a null config, a null apm section, or a null or empty type list
        // all disable ANR capture; only a list holding a type equal to "ANR" enables it.
        boolean shouldStop = true;
        {
            if (config != null) {
                ApmConfig apm = config.getApm();
                if (apm != null) {
                    List<SubType> reportTypeList = apm.getAllowedReportTypes();
                    if (!(reportTypeList == null || reportTypeList.isEmpty())) {
                        boolean any = false;
                        // Linear scan that stops at the first SubType whose type equals "ANR".
                        // Intrinsics.areEqual is null-safe, so an entry with a null type simply
                        // doesn't match. Example: types ["X", "ANR"] set any on the second
                        // element.
                        for (Object element : reportTypeList) {
                            SubType it = (SubType) element;
                            if (Intrinsics.areEqual(it.getType(), "ANR")) {
                                any = true;
                                break;
                            }
                        }

                        boolean containsAnrConfig = any;
                        shouldStop = !containsAnrConfig;
                    }
                }
            }
        }
        // Every config pass calls stop() or start(), whether or not the decision changed since the
        // previous config.
        if (shouldStop) {
            this.stop();
            IKLog.d("APM_ANR", "关闭Anr插件", new Object[0]);
            ApmLogPrinterManager printLog = ApmLogPrinterManager.INSTANCE;
            PrinterLogType logTag = AnrPlugin.logTag;
            {
                ApmUtils.printApmLog(printLog, logTag, "关闭Anr捕获", false);
            }
        } else {
            this.start();
            IKLog.d("APM_ANR", "开启Anr插件", new Object[0]);
            ApmLogPrinterManager printLog = ApmLogPrinterManager.INSTANCE;
            PrinterLogType logTag = AnrPlugin.logTag;
            {
                ApmUtils.printApmLog(printLog, logTag, "开启Anr捕获", false);
            }
        }
    }

    @Override
    public void init(@NotNull Application application) {
         log("ANR Plugin 初始化");
    }

    @Override
    public void onForeground() {

        {
            // Goes to a singleton, so the tracer tracks app visibility even while this plugin is
            // stopped.
            SignalAnrTracer.INSTANCE.setCurrentForeground(true);
        }
    }

    @Override
    public void onBackground() {

        {
            SignalAnrTracer.INSTANCE.setCurrentForeground(false);
        }
    }

    @Override
    public void onStart() {
        // Delegates to the AnrManager singleton, so starting and stopping act on one process-wide
        // tracer.
        AnrManager.INSTANCE.start();
    }

    @Override
    public void onStop() {
        AnrManager.INSTANCE.stop();
    }


    public static final AnrPlugin companion = null;
    /**
     * Shared log type, also used by AnrTraceTask when it records a detected ANR.
     */
    public static final PrinterLogType logTag = new PrinterLogType("AnrPlugin");


    public AnrPlugin() {
    }

    /**
     * Returned by getLogTag; it matches the "APM_ANR" tag used in this class's debug logs.
     */
    public final String pluginName = "APM_ANR";
    public final PrinterLogType tag = logTag;
}
