/*
 * Builds and submits one ANR report each time it runs. It samples the main thread's stack and
 * merges it with the stack elements held by the supplied AnrManager.AnrReportTask into a text
 * report, skipping everything when that text is empty. Otherwise it hashes the stack together with
 * the top activity name, and wraps the report text and the task's native trace string in abnormal
 * info with collected environment data. It then hands the result to CommonAbnormalManager with the
 * ReportNow strategy and finally calls the task's success callback.
 */
package apm.anr;

import android.os.Looper;

import app.apm.util.ApmUtils;
import app.monitor.core.PrinterLogType;

import com.galleza.common.apm.apmcore.baseplugins.anr.AnrManager;
import com.galleza.common.apm.apmcore.baseplugins.anr.module.AnrAbnormalInfo;
import com.galleza.common.apm.apmcore.baseplugins.anr.module.AnrData;
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager;
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager;
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager;
import com.galleza.common.apm.apmcore.model.env.AbnormalEnvExtraData;
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData;
import com.quavatro.ingkee.logger.IKLog;

import org.json.JSONException;

import java.util.Arrays;

public final class AnrTraceTask implements Runnable {
    public final AnrManager.AnrReportTask manager;

    @Override
    public final void run() {
        AnrManager.AnrReportTask manager = this.manager;


        StackTraceElement[] mainStack;

        try {
            // 调用的方法未声明受检异常，此语句使下方的 JSONException 捕获可以通过编译
            if (false) {
                throw (JSONException) null;
            }

            {
                // The snapshot is taken when run executes, so it shows what the main thread is
                // doing at that moment.
                mainStack = Looper.getMainLooper().getThread().getStackTrace();
                String buildStackTraceReport = ApmUtils.buildStackTraceReport(Arrays.asList(mainStack), manager.getStackTraceElementList());

                // On an empty report nothing is sent and the success callback is skipped.
                if (buildStackTraceReport.length() == 0) {
                    IKLog.d("InkeAnrTrace", "主线程耗时堆栈为空，不上报", new Object[0]);
                } else {
                    ApmReportData reportData = null;
                    CommonAbnormalManager.AbnormalDealStrategy dealStrategy =
                            CommonAbnormalManager.AbnormalDealStrategy.ReportNow;
                    {
                        AppLifecycleManager lifecycleManager = AppLifecycleManager.INSTANCE;
                        // The hash is passed as the last ApmReportData argument; the top activity
                        // name is read once for the hash and again for the report.
                        String stackHash = ApmUtils.hashStackClassNames(mainStack, 0, 0, lifecycleManager.getTopActivityName());
                        String topActivityName = lifecycleManager.getTopActivityName();
                        // A null top activity becomes an empty string, so this report field is
                        // never null.
                        reportData = new ApmReportData("ANR", topActivityName == null ? "" : topActivityName, null, null,
                                stackHash);
                    }
                    ApmReportData commonAbnormal = reportData;
                    {
                        // Carries both the merged Java stack text and the task's native trace
                        // string.
                        AnrAbnormalInfo abnormalExtraData = new AnrAbnormalInfo(new AnrData(buildStackTraceReport, manager.getNativeTraceFormatterString()));
                        AbnormalEnvExtraData commonAbnormalEnv = ApmUtils.collectEnvInfo(abnormalExtraData);
                        // Each ANR that reaches this point is handled with the fixed ReportNow
                        // strategy.
                        CommonAbnormalManager.INSTANCE.handleAbnormal(
                                commonAbnormal,
                                commonAbnormalEnv,
                                dealStrategy);

                    }
                    IKLog.d("InkeAnrTrace", "主线程耗时堆栈不为空，已经上报", new Object[0]);
                    ApmLogPrinterManager printLog = ApmLogPrinterManager.INSTANCE;
                    PrinterLogType logTag = AnrPlugin.logTag;
                    {
                        ApmUtils.printApmLog(printLog, logTag, "探测到Anr", false);
                        // Runs only after handleAbnormal returns without throwing.
                        manager.getReportSuccess().invoke();
                    }
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught here; any other exception from the report pipeline
            // leaves run.
            IKLog.e("APM_ANR", "[JSONException error: " + e, new Object[0]);
        }


    }

    /**
     * Holds the task whose stack list, native trace and success callback run() uses.
     */
    public AnrTraceTask(AnrManager.AnrReportTask manager) {
        this.manager = manager;
    }
}
