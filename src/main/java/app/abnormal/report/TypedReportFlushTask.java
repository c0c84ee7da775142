package app.abnormal.report;

import com.galleza.common.apm.apmcore.base.database.dao.ReportDataDao;
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Objects;


/**
 * Shared stateless task that reads cached reports through the type-filtered query, with an empty
 * type list and a limit of 10.
 */
public final class TypedReportFlushTask implements Runnable {
    public static final TypedReportFlushTask instance = new TypedReportFlushTask();

    @Override // java.lang.Runnable
    public final void run() {
        CommonAbnormalManager commonAbnormalManager = CommonAbnormalManager.INSTANCE;
        ReportDataDao dao = commonAbnormalManager.getDao();
        String[] types = new String[0];
        Objects.requireNonNull(dao);
        Intrinsics.checkNotNullParameter(types, "types");
        // With no open database, or a null result from the SQL wrapper, the list is empty and
        // nothing is reported.
        List list = dao.getReportDataByType(types, 10);
        if (!list.isEmpty()) {
            commonAbnormalManager.reportCachedData(list);
        }
    }
}
