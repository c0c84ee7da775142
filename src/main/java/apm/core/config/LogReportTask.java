/*
 * Runnable that, when run, passes one log entry, whose type and content are captured at
 * construction, to CommonAbnormalManager with the OnlySave strategy.
 */
package apm.core.config;

import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager;
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData;

import kotlin.jvm.internal.Intrinsics;

public final class LogReportTask implements Runnable {
    public final String $logsContent;
    public final String $logsType;

    public LogReportTask(String logsType, String logsContent) {
        this.$logsType = logsType;
        this.$logsContent = logsContent;
    }

    @Override
    public final void run() {
        String logsType = this.$logsType;
        String logsContent = this.$logsContent;
        Intrinsics.checkNotNullParameter(logsType, "$logsType");
        Intrinsics.checkNotNullParameter(logsContent, "$logsContent");
        Intrinsics.checkNotNullParameter(logsType, "logsType");
        Intrinsics.checkNotNullParameter(logsContent, "logsContent");
        // The report data is built from the fixed first value "APM_LOGS" followed by the log type
        // and content, and null is passed as the second argument.
        CommonAbnormalManager.INSTANCE.handleAbnormal(new ApmReportData("APM_LOGS", logsType, logsContent), null, CommonAbnormalManager.AbnormalDealStrategy.OnlySave);
    }
}
