/*
 * Flushes cached reports: run reads at most 10 stored report rows through the manager's DAO and
 * passes them to reportCachedData.
 */
package app.abnormal.report;

import com.galleza.common.apm.apmcore.base.database.tables.ReportData;
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager;

import java.util.List;

public final class ReportFlushTask implements Runnable {
    public static final ReportFlushTask instance = new ReportFlushTask();

    @Override // java.lang.Runnable
    public final void run() {
        CommonAbnormalManager commonAbnormalManager = CommonAbnormalManager.INSTANCE;
        List<ReportData> reportData = commonAbnormalManager.getDao().getReportData(10);
        // An empty batch skips the upload call.
        if (!reportData.isEmpty()) {
            commonAbnormalManager.reportCachedData(reportData);
        }
    }
}
