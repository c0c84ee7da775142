/*
 * Hands one abnormal-event report to the shared abnormal manager on whichever thread runs it. The
 * constructor stores the report data, its environment extras and the handling strategy. Run then
 * passes all three to handleAbnormal. The environment extras are never checked and may be null.
 */
package app.abnormal.report;

import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager;
import com.galleza.common.apm.apmcore.model.env.AbnormalEnvExtraData;
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData;

import kotlin.jvm.internal.Intrinsics;

public final class AbnormalReportTask implements Runnable {
    public final AbnormalEnvExtraData $env;
    public final CommonAbnormalManager.AbnormalDealStrategy $strategy;
    public final ApmReportData report;

    @Override // java.lang.Runnable
    public final void run() {
        ApmReportData apmReportData = this.report;
        AbnormalEnvExtraData abnormalEnvExtraData = this.$env;
        CommonAbnormalManager.AbnormalDealStrategy abnormalDealStrategy = this.$strategy;
        // These checks throw if the report or the strategy is null, so a task built with a null
        // fails when it runs, not when it is constructed.
        Intrinsics.checkNotNullParameter(apmReportData, "$apmReportData");
        Intrinsics.checkNotNullParameter(abnormalDealStrategy, "$strategy");
        CommonAbnormalManager.INSTANCE.handleAbnormal(apmReportData, abnormalEnvExtraData, abnormalDealStrategy);
    }

    public AbnormalReportTask(ApmReportData apmReportData, AbnormalEnvExtraData abnormalEnvExtraData, CommonAbnormalManager.AbnormalDealStrategy abnormalDealStrategy) {
        this.report = apmReportData;
        this.$env = abnormalEnvExtraData;
        this.$strategy = abnormalDealStrategy;
    }
}
