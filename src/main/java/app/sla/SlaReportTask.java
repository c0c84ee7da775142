/*
 * Uploads one batch of stored SLA records and deletes them once the server accepts them. run() is
 * gated by SlaReporter's failure counter and its isReporting flag. It flushes SlaRecorder's cache,
 * reads up to batchSize rows of that cache type and decodes each row's JSON into SlaReportData. It
 * then POSTs them as one SlaReportRequest to /api/sla/report on the report domain. On success the
 * rows read are deleted by id; on any other outcome they stay stored for a later run.
 */
package app.sla;

import android.database.sqlite.SQLiteDatabase;

import app.apm.util.ApmUtils;

import apm.cache.CacheFlusher;

import apm.core.config.network.ApiResult;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDao;
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheQueryByType;
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache;
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;
import com.galleza.common.apm.apmcore.model.NetworkResponseModel;
import com.galleza.common.apm.apmcore.utils.HttpUtilsKt;
import com.galleza.common.apm.apmcore.utils.SerializationUtilsKt;
import com.galleza.common.apm.apmsla.SlaRecorder;
import com.galleza.common.apm.apmsla.SlaReporter;
import com.galleza.common.apm.apmsla.model.SlaReportData;
import com.galleza.common.apm.apmsla.model.SlaReportRequest;
import com.quavatro.ingkee.logger.IKLog;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class SlaReportTask implements Runnable {
    public static final SlaReportTask INSTANCE = new SlaReportTask();

    @Override // java.lang.Runnable
    public final void run() {
        ApiResult apiResult;
        // The run is skipped once the failure counter reaches five. The compareAndSet lets only
        // one run proceed at a time, and isReporting is set back to false at the end of run().
        if (SlaReporter.counter.get() >= 5 || !((AtomicBoolean) SlaReporter.isReporting.getValue()).compareAndSet(false, true)) {
            return;
        }
        SlaRecorder slaRecorder = SlaRecorder.INSTANCE;
        CacheFlusher slaCache = SlaRecorder.getSlaCache();
        slaCache.flush();
        SimpleCacheDao dao = slaCache.getDao();
        String cacheType = slaCache.cacheType;
        Integer batchSize = slaCache.batchSize;
        SQLiteDatabase database = dao.getDatabase();
        // A missing database or a failed query is treated as an empty list, which leads to the
        // "Skip Report" branch.
        List queryCacheByType = database == null ? null : (List) ApmUtils.runSqlSafely(database, new SimpleCacheQueryByType(cacheType, batchSize));
        if (queryCacheByType == null) {
            queryCacheByType = EmptyList.INSTANCE;
        }
        ArrayList<Pair<Long, String>> pairs = new ArrayList<>();
        for (SimpleCache simpleCache : (Iterable<SimpleCache>) queryCacheByType) {
            Pair<Long, String> pair = null;
            Long id = simpleCache.getId();
            // Rows without an id are skipped because deletion works by id, so such a row is
            // neither reported nor deleted here.
            if (id != null) {
                pair = new Pair<>(id, simpleCache.getContent());
            }
            if (pair != null) {
                pairs.add(pair);
            }
        }
        if (!pairs.isEmpty()) {
            ArrayList<SlaReportData> reportDataList = new ArrayList<>();
            Iterator<Pair<Long, String>> it = pairs.iterator();
            while (it.hasNext()) {
                String json = it.next().component2();
                SlaReportData slaReportData;
                try {
                    slaReportData = (SlaReportData) SerializationUtilsKt.getDefaultMoshi().adapter(SlaReportData.class).fromJson(json);
                } catch (Throwable th) {
                    IKLog.e(Intrinsics.stringPlus(json, ", Json parse fail"), th);
                    slaReportData = null;
                }
                // A row whose JSON cannot be decoded is left out of the request but keeps its id
                // in pairs, so a successful upload deletes it too.
                if (slaReportData != null) {
                    reportDataList.add(slaReportData);
                }
            }
            if (!reportDataList.isEmpty()) {
                SlaReportRequest slaReportRequest = new SlaReportRequest(reportDataList);
                String reportDomain = HttpUtilsKt.getReportDomain();
                // Without a report domain no request is sent and the result is an ErrorResult, so
                // the rows stay stored.
                if (reportDomain == null) {
                    apiResult = new ApiResult.ErrorResult<>(new Throwable(Intrinsics.stringPlus("上报域名为空: ", "/api/sla/report")));
                } else {
                    try {
                        String requestJson;
                        try {
                            // A serialization failure sends an empty JSON body rather than
                            // skipping the request.
                            requestJson = SerializationUtilsKt.getDefaultMoshi().adapter(SlaReportRequest.class).toJson(slaReportRequest);
                        } catch (Throwable th2) {
                            IKLog.e(slaReportRequest + ", Json parse fail", th2);
                            requestJson = "";
                        }
                        Response response = HttpUtilsKt.sendRequest("/api/sla/report", "POST", reportDomain, null, null, RequestBody.Companion.create(requestJson, MediaType.Companion.get("application/json")));
                        ResponseBody responseBody = response.body();
                        String responseText = responseBody == null ? null : responseBody.string();
                        NetworkResponseModel model;
                        if (responseText != null) {
                            ParameterizedType parameterize = Types.newParameterizedType(NetworkResponseModel.class, Map.class);
                            try {
                                model = (NetworkResponseModel) SerializationUtilsKt.getDefaultMoshi().adapter(parameterize).fromJson(responseText);
                            } catch (Throwable th3) {
                                IKLog.e(Intrinsics.stringPlus(responseText, ", Json parse fail"), th3);
                                model = null;
                            }
                        } else {
                            model = null;
                        }
                        // Success needs all three conditions: a 2xx response, a decodable body and
                        // dmError 0. For example, HTTP 200 with dmError 1 becomes a FailureResult
                        // and nothing is deleted.
                        if (response.isSuccessful() && model != null && model.dmError == 0) {
                            apiResult = new ApiResult.SuccessResult<>(response.code(), model);
                        } else {
                            apiResult = new ApiResult.FailureResult<>(response.code(), model, responseText);
                        }
                    } catch (Throwable th4) {
                        // Any exception from sending the request or reading the response becomes
                        // an ErrorResult instead of leaving run().
                        apiResult = new ApiResult.ErrorResult<>(th4);
                    }
                }
                SlaPlugin slaPlugin = (SlaPlugin) IKApm.INSTANCE.getPlugin(SlaPlugin.class);
                if (apiResult instanceof ApiResult.SuccessResult) {
                    if (slaPlugin != null) {
                        // The logged count is the number of rows read, including any that failed
                        // to decode.
                        slaPlugin.log("上报" + pairs.size() + "条SLA数据成功");
                    }
                    SlaRecorder slaRecorder2 = SlaRecorder.INSTANCE;
                    ArrayList<Long> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pairs, 10));
                    for (Pair<Long, String> pair : pairs) {
                        ids.add(Long.valueOf(((Number) pair.getFirst()).longValue()));
                    }
                    int deleteByIds = SlaRecorder.deleteByIds(ids);
                    IKLog.d("APM_SLA", Intrinsics.stringPlus("Database delete SLA count: ", Integer.valueOf(deleteByIds)), new Object[0]);
                    // When no rows were deleted, the failure counter grows by one; the guard at
                    // the top stops reporting once the counter reaches five.
                    if (deleteByIds <= 0) {
                        SlaReporter.counter.addAndGet(1);
                        IKApm.INSTANCE.sendLogs("SLA", "Delete sla cache failed.");
                    }
                } else if (slaPlugin != null) {
                    // A failed upload is only logged with its result; the rows remain stored for
                    // the next run.
                    slaPlugin.log("上报" + pairs.size() + "条SLA数据失败 -> " + apiResult, true);
                }
            } else {
                // Every row in the batch failed to decode, so all of them are deleted without
                // uploading; otherwise the same rows would be read again on each run.
                SlaRecorder slaRecorder3 = SlaRecorder.INSTANCE;
                ArrayList<Long> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pairs, 10));
                for (Pair<Long, String> pair : pairs) {
                    ids.add(Long.valueOf(((Number) pair.getFirst()).longValue()));
                }
                SlaRecorder.deleteByIds(ids);
            }
        } else {
            // No stored rows with ids were found, so nothing is sent.
            IKLog.d("APM_SLA", "Skip Report", new Object[0]);
        }
        ((AtomicBoolean) SlaReporter.isReporting.getValue()).set(false);
    }
}
