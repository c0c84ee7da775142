package app.abnormal.report;

import android.database.sqlite.SQLiteDatabase;

import app.apm.util.ApmUtils;

import com.galleza.common.apm.apmcore.base.database.dao.ReportDataDao;
import com.galleza.common.apm.apmcore.base.database.dao.ReportDataDao$getReportDataByType$1;
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Objects;

import kotlin.collections.EmptyList;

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
        SQLiteDatabase database = dao.getDatabase();
        // With no open database, or a null result from the SQL wrapper, the list becomes empty and
        // nothing is reported.
        List list = database == null ? null : (List) ApmUtils.runSqlSafely$default(database, null, new ReportDataDao$getReportDataByType$1(types, 10), 1);
        if (list == null) {
            list = EmptyList.INSTANCE;
        }
        if (!list.isEmpty()) {
            commonAbnormalManager.reportCachedData(list);
        }
    }
}
