/*
 * Turns one finished network or socket call into a serialized SLA record and stores it. run()
 * checks the call path against SlaInterceptor's shared allow-list and builds a Socket, Business or
 * Http trace record from the captured fields. It then resolves the current network type and
 * serializes an SlaReportData with Moshi. While the allow-list is still null, the JSON goes into
 * SlaRecorder's pending queue. Otherwise it goes to SlaRecorder's shared cache, either straight
 * into the database table or into a memory cache that is flushed at minSize. Nothing is stored
 * unless SlaPlugin is registered with IKApm.
 */
package app.sla;

import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.apm.util.ApmUtils;

import apm.cache.CacheFlusher;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDao;
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheInsert;
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache;
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;
import com.galleza.common.apm.apmcore.managers.NetworkStateManager;
import com.galleza.common.apm.apmcore.utils.SerializationUtilsKt;
import com.galleza.common.apm.apmsla.SlaInterceptor;
import com.galleza.common.apm.apmsla.SlaRecorder;
import com.galleza.common.apm.apmsla.model.SlaReportData;
import com.quavatro.ingkee.logger.IKLog;

import java.util.Deque;
import java.util.HashSet;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SlaRecordTask implements Runnable {

    public final String callPath;

    public final boolean isSocket;

    public final long duration;

    public final int resultCode;

    public final String message;

    public final long requestId;

    public final String traceId;

    public final Integer businessCode;

    public final Integer httpCode;

    public final String extra;

    /**
     * All fields are captured at construction so run() can execute later; businessCode and
     * httpCode may be null and decide which kind of record run() builds.
     */
    public SlaRecordTask(String callPath, boolean isSocket, long duration, int resultCode, String message, long requestId, String traceId, Integer businessCode, Integer httpCode, String extra) {
        this.callPath = callPath;
        this.isSocket = isSocket;
        this.duration = duration;
        this.resultCode = resultCode;
        this.message = message;
        this.requestId = requestId;
        this.traceId = traceId;
        this.businessCode = businessCode;
        this.httpCode = httpCode;
        this.extra = extra;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String callPath = this.callPath;
        boolean isSocket = this.isSocket;
        long duration = this.duration;
        int resultCode = this.resultCode;
        String message = this.message;
        long requestId = this.requestId;
        String traceId = this.traceId;
        Integer businessCode = this.businessCode;
        Integer httpCode = this.httpCode;
        String extra = this.extra;
        HashSet<String> hashSet = SlaInterceptor.allowedPaths.get();
        // Without an allow-list yet, every path is kept as a pending ("Pre") record
        boolean isPre = hashSet == null;
        // When an allow-list exists, a path not in it is dropped; for example, allow-list {"/a"}
        // with callPath "/b" returns here without saving anything.
        if (!isPre && !hashSet.contains(callPath)) {
            return;
        }
        SlaInterceptor.TraceRecord traceRecord = null;
        // A socket call always becomes a Socket record, even if businessCode or httpCode is set,
        // and -2 is passed in that record's code slot.
        if (isSocket) {
            traceRecord = new SlaInterceptor.TraceRecord.Socket("socket", callPath, duration, resultCode, message, -2, requestId, traceId);
        } else if (businessCode != null && httpCode != null) {
            traceRecord = new SlaInterceptor.TraceRecord.Business("busi", callPath, duration, resultCode, message, businessCode.intValue(), httpCode.intValue(), extra, requestId, traceId);
        } else if (httpCode != null) {
            traceRecord = new SlaInterceptor.TraceRecord.Http("http", callPath, duration, resultCode, message, -1, httpCode.intValue(), extra, requestId, traceId);
        }
        if (traceRecord == null) {
            return;
        }
        IKApm apm = IKApm.INSTANCE;
        Class<SlaPlugin> slaPluginClass = SlaPlugin.class;
        // This first lookup only gates the log line; the second lookup makes a registered
        // SlaPlugin a precondition for storing anything.
        BasePlugin basePlugin = apm.getPlugin(slaPluginClass);
        if (basePlugin != null) {
            basePlugin.log((isPre ? "Pre" : "") + "保存SLA请求信息 -> " + traceRecord);
        }
        BasePlugin plugin = apm.getPlugin(slaPluginClass);
        if (plugin == null) {
            return;
        }
        // This time is the pending-queue entry time and the cache key or row time; the report data
        // gets its own separate clock read a few lines below.
        long currentTimeMillis = System.currentTimeMillis();
        String callPath2 = traceRecord.getCallPath();
        long timeCost = traceRecord.getTimeCost();
        int errorCode = traceRecord.getErrorCode();
        long currentTime = System.currentTimeMillis();
        NetworkStateManager networkStateManager = NetworkStateManager.INSTANCE;
        NetworkStateManager.NetworkType networkType;
        // From API 24 the network type cached in NetworkStateManager is used as is. On older
        // versions it is recomputed from the active NetworkInfo, unless the cached value is
        // NoPermission or NotInit, which are kept.
        if (Build.VERSION.SDK_INT >= 24) {
            networkType = NetworkStateManager.networkType.get();
        } else {
            NetworkStateManager.NetworkType currentType = NetworkStateManager.networkType.get();
            if (currentType != NetworkStateManager.NetworkType.NoPermission) {
                // This default holds when no ConnectivityManager is available, so the type ends up
                // NotInit rather than null.
                networkType = NetworkStateManager.NetworkType.NotInit;
                if (currentType != networkType) {
                    ConnectivityManager manager = NetworkStateManager.connectivityManager.get();
                    if (manager != null) {
                        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                            // A connected network of type 1 maps to WIFI and type 0 is refined
                            // through toNetworkType with the subtype. Any other type, or a missing
                            // or disconnected network, maps to NoInternet.
                            if (activeNetworkInfo.getType() == 1) {
                                networkType = NetworkStateManager.NetworkType.WIFI;
                            } else if (activeNetworkInfo.getType() == 0) {
                                networkType = networkStateManager.toNetworkType(activeNetworkInfo.getSubtype());
                            } else {
                                networkType = NetworkStateManager.NetworkType.NoInternet;
                            }
                        } else {
                            networkType = NetworkStateManager.NetworkType.NoInternet;
                        }
                    }
                } else {
                    networkType = currentType;
                }
            } else {
                networkType = currentType;
            }
        }
        String type = networkType.getType();
        int requestType = traceRecord.getRequestType();
        String type2 = traceRecord.getType();
        String errorMsg = traceRecord.getErrorMsg();
        // A null error message is stored in the report as an empty string.
        if (errorMsg == null) {
            errorMsg = "";
        }
        long recordRequestId = traceRecord.getRequestId();
        String ipAddress = traceRecord.getIpAddress();
        boolean isBusiness = traceRecord instanceof SlaInterceptor.TraceRecord.Business;
        // Socket records carry no HTTP code or trace id, so they report -1 and an empty trace id;
        // NoWhenBranchMatchedException covers any other TraceRecord subtype.
        int recordHttpCode;
        if (isBusiness) {
            recordHttpCode = ((SlaInterceptor.TraceRecord.Business) traceRecord).httpCode;
        } else if (traceRecord instanceof SlaInterceptor.TraceRecord.Http) {
            recordHttpCode = ((SlaInterceptor.TraceRecord.Http) traceRecord).httpCode;
        } else {
            if (!(traceRecord instanceof SlaInterceptor.TraceRecord.Socket)) {
                throw new NoWhenBranchMatchedException();
            }
            recordHttpCode = -1;
        }
        String recordTraceId;
        if (isBusiness) {
            recordTraceId = ((SlaInterceptor.TraceRecord.Business) traceRecord).traceId;
        } else if (traceRecord instanceof SlaInterceptor.TraceRecord.Http) {
            recordTraceId = ((SlaInterceptor.TraceRecord.Http) traceRecord).traceId;
        } else {
            if (!(traceRecord instanceof SlaInterceptor.TraceRecord.Socket)) {
                throw new NoWhenBranchMatchedException();
            }
            recordTraceId = "";
        }
        // Socket records get -1001 as the default code; Business and Http records get -1000.
        long defaultCode = traceRecord instanceof SlaInterceptor.TraceRecord.Socket ? -1001L : -1000L;
        SlaReportData slaReportData = new SlaReportData(callPath2, timeCost, errorCode, currentTime, type, requestType, type2, errorMsg, recordRequestId, ipAddress, recordHttpCode, recordTraceId, defaultCode);
        String content;
        // A Moshi failure is logged and leaves content empty. The blank check below then drops the
        // record instead of storing an empty row.
        try {
            content = SerializationUtilsKt.getDefaultMoshi().adapter(SlaReportData.class).toJson(slaReportData);
        } catch (Throwable throwable) {
            IKLog.e(slaReportData + ", Json parse fail", throwable);
            content = "";
        }
        if (StringsKt.isBlank(content)) {
            return;
        }
        // On the pending path the queue is cleared completely once it holds 100 entries, so it
        // never exceeds 100: with 100 queued, the next record leaves exactly 1.
        if (isPre) {
            SlaRecorder slaRecorder = SlaRecorder.INSTANCE;
            String path = traceRecord.getCallPath();
            Deque<Triple<Long, String, String>> pendingQueue = SlaRecorder.pendingQueue;
            if (pendingQueue.size() >= 100) {
                pendingQueue.clear();
            }
            pendingQueue.add(new Triple<>(Long.valueOf(currentTimeMillis), path, content));
            IKLog.d("APM_SLA", Intrinsics.stringPlus("Record Pre SLA: ", path), new Object[0]);
            return;
        }
        SlaRecorder slaRecorder2 = SlaRecorder.INSTANCE;
        CacheFlusher slaCache = SlaRecorder.getSlaCache();
        int cachedCount = slaCache.getDao().queryCacheSize(slaCache.cacheType);
        // A negative count from the DAO is treated as 0 before the cap check.
        if (cachedCount < 0) {
            cachedCount = 0;
        }
        // Memory and table together are capped at 500. For example, 300 entries in memory plus 200
        // rows reaches 500, so this cache type's rows and the memory cache are both wiped before
        // the new record is added.
        if (slaCache.getMemoryCache().size() + cachedCount >= 500) {
            CacheFlusher slaCache2 = SlaRecorder.getSlaCache();
            slaCache2.getDao().cleanByCacheType(slaCache2.cacheType);
            slaCache2.getMemoryCache().clear();
        }
        CacheFlusher slaCache3 = SlaRecorder.getSlaCache();
        long recordCache;
        // A minSize of zero or less skips the memory cache and inserts each record directly into
        // the database.
        if (slaCache3.minSize <= 0) {
            SimpleCacheDao dao = slaCache3.getDao();
            SimpleCache cache = new SimpleCache(null, currentTimeMillis, slaCache3.cacheType, content);
            int limit = slaCache3.limit;
            // A non-positive limit is passed to the insert as null. The insert runs through
            // ApmUtils.runSqlSafely, and a missing database or a null result gives -1.
            Integer limitValue = limit > 0 ? Integer.valueOf(limit) : null;
            SQLiteDatabase database = dao.getDatabase();
            Long insertedId;
            if (database != null && (insertedId = (Long) ApmUtils.runSqlSafely(database, new SimpleCacheInsert(limitValue, cache, dao))) != null) {
                recordCache = insertedId;
            } else {
                recordCache = -1L;
            }
            // -1 marks a failed insert: it is logged as an error here and also suppresses the
            // debug log at the end.
            if (recordCache == -1L) {
                IKLog.e("APM", "", new Object[]{new Throwable("Insert local cache db fail: key=" + currentTimeMillis + ", content=" + content)});
            }
        } else {
            // When the memory cache already holds minSize entries, it is flushed before the new
            // entry is put; with minSize 20, the 21st record triggers the flush.
            if (slaCache3.getMemoryCache().size() >= slaCache3.minSize) {
                slaCache3.flush();
            }
            slaCache3.getMemoryCache().put(currentTimeMillis, content);
            // -2 marks a record kept in the memory cache
            recordCache = -2L;
        }
        if (recordCache != -1L) {
            IKLog.d("APM_SLA", Intrinsics.stringPlus("Record SLA: ", content), new Object[0]);
        }
    }
}
