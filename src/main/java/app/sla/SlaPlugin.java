/*
 * A plugin whose lifecycle hooks start and stop SlaInterceptor and SlaReporter through ApmUtils.
 * Each onConfig call builds a normalized path set, swaps it into SlaInterceptor.allowedPaths and
 * drains SlaRecorder.pendingQueue. Matching records go into the SLA cache, either straight into
 * the database or into a memory buffer that is flushed once it reaches minSize. The call ends by
 * starting or stopping the plugin from the config's switch, so the whitelist is installed even
 * when SLA ends up off.
 */
package app.sla;

import android.app.Application;

import app.monitor.core.PrinterLogType;

import apm.cache.CacheFlusher;

import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDao;
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache;
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse;
import com.galleza.common.apm.apmcore.model.reportnetwork.PathConfig;
import com.galleza.common.apm.apmcore.model.reportnetwork.SlaConfig;
import com.galleza.common.apm.apmsla.SlaInterceptor;
import com.galleza.common.apm.apmsla.SlaRecorder;
import com.galleza.common.apm.apmsla.SlaReporter;
import com.quavatro.ingkee.logger.IKLog;

import app.apm.util.ApmUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

/**
 * Turns SLA monitoring on or off from remote config and installs the path whitelist that
 * SlaInterceptor filters on. Records held in SlaRecorder.pendingQueue before the first config are
 * kept only if their path is on the whitelist.
 */
public final class SlaPlugin extends BasePlugin {
    public final String tag = "APM_SLA";
    public final PrinterLogType logger = LOG;

    @Override
    public String getLogTag() {
        return tag;
    }

    @Override
    public PrinterLogType getLogType() {
        return logger;
    }

    @Override
    public void init(Application application) {
        // Setup only logs here; the real work happens in onStart, onStop and onConfig.
        log("初始化SlaPlugin");
    }

    @Override
    public void onStart() {
        ApmUtils.tryStart(SlaInterceptor.INSTANCE);
        ApmUtils.tryStart(SlaReporter.INSTANCE);
    }

    @Override
    public void onStop() {
        ApmUtils.tryStop(SlaInterceptor.INSTANCE);
        ApmUtils.tryStop(SlaReporter.INSTANCE);
    }

    @Override
    public void onConfig(ConfigResponse config) {
        SlaConfig slaConfig;
        Iterable<PathConfig> pathConfigs;
        List<String> pathConfig;
        // A null config, a null sla section or a null path list all give an empty whitelist. Null
        // items and null paths inside the list are skipped.
        if (config != null && (slaConfig = config.getSla()) != null
                && (pathConfigs = slaConfig.getPathConfig()) != null) {
            pathConfig = new ArrayList<>();
            for (PathConfig item : pathConfigs) {
                String path = item == null ? null : item.getPath();
                if (path != null) {
                    pathConfig.add(path);
                }
            }
        } else {
            pathConfig = null;
        }

        if (pathConfig == null) {
            pathConfig = EmptyList.INSTANCE;
        }

        // Normalize every path to a leading slash and no trailing slash
        List<String> paths = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pathConfig, 10));
        // Example: "api/user/" becomes "/api/user". removeSuffix drops only one slash, so "a//"
        // becomes "/a/", and "/" becomes "".
        for (String path : pathConfig) {
            if (!StringsKt.startsWith(path, "/", false)) {
                path = "/" + path;
            }
            if (StringsKt.endsWith(path, "/", false)) {
                path = StringsKt.removeSuffix(path, "/");
            }
            paths.add(path);
        }
        // The log shows the raw paths as they came in, before normalization.
        IKLog.d("APM_SLA", "New sla config: " + pathConfig, new Object[0]);

        SlaInterceptor interceptor = SlaInterceptor.INSTANCE;
        AtomicReference<HashSet<String>> pathFilter = SlaInterceptor.allowedPaths;
        // mapCapacity sizes the set so that every path fits without rehashing. Duplicate paths
        // collapse into one entry.
        HashSet<String> pathSet = new HashSet<>(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(paths, 12)));
        CollectionsKt.toCollection(paths, pathSet);
        // Replacing the whole set through the AtomicReference lets readers see either the old set
        // or the new one, never a half-built one.
        pathFilter.set(pathSet);

        SlaRecorder recorder = SlaRecorder.INSTANCE;
        // Every config takes the pre-records off the queue, matched or not, so those that miss the
        // whitelist are discarded for good.
        Deque<Triple<Long, String, String>> preRecords = new ArrayDeque<>();
        // The queue is polled until empty. Records added after it returns null stay queued for the
        // next config.
        for (Triple<Long, String, String> polled; (polled = SlaRecorder.pendingQueue.pollFirst()) != null; ) {
            preRecords.add(polled);
        }
        if (!preRecords.isEmpty()) {
            // Keep only the records collected before the config arrived whose path is allowed
            ArrayList<Triple<Long, String, String>> matched = new ArrayList<>();
            for (Triple<Long, String, String> record : preRecords) {
                // Record paths are matched exactly against the normalized set, so "/api/user/" in
                // a record does not match "/api/user".
                if (paths.contains(record.getSecond())) {
                    matched.add(record);
                }
            }
            ArrayList<Pair<Long, String>> records = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(matched, 10));
            for (Triple<Long, String, String> record : matched) {
                // Each record keeps its first element as the create time and its third as the
                // stored value. The path is dropped.
                records.add(new Pair<>(record.getFirst(), record.getThird()));
            }
            if (!records.isEmpty()) {
                CacheFlusher cache = SlaRecorder.getSlaCache();
                List<? extends Number> result;
                // With a minSize of zero or less nothing is buffered. The records are inserted
                // directly, capped by limit only when limit is positive.
                if (cache.minSize <= 0) {
                    ArrayList<SimpleCache> caches = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(records, 10));
                    for (Pair<Long, String> record : records) {
                        caches.add(new SimpleCache(null, record.getFirst().longValue(), cache.cacheType,
                                record.getSecond()));
                    }
                    SimpleCacheDao dao = cache.getDao();
                    int maxCount = cache.limit;
                    result = dao.insert(caches, maxCount > 0 ? Integer.valueOf(maxCount) : null);
                    for (Number id : result) {
                        // An id of -1 marks a failed insert, and each such id logs its own error.
                        if (id.longValue() == -1L) {
                            IKLog.e("APM", "", new Object[]{new Throwable("Insert local cache db fail")});
                        }
                    }
                } else {
                    int size = records.size();
                    // Example: with minSize 10 and 7 buffered entries, 3 new records reach 10, so
                    // all 10 are written to the database. With 2 new records the total is 9, so
                    // they stay in memory.
                    if (cache.getMemoryCache().size() + size >= cache.minSize) {
                        // Memory buffer is full: flush it together with the new records to the db
                        List<Pair<Long, String>> buffered = MapsKt.toList(cache.getMemoryCache());
                        ArrayList<SimpleCache> flushed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(buffered, 10));
                        for (Pair<Long, String> entry : buffered) {
                            long createTime = entry.component1().longValue();
                            String value = entry.component2();
                            flushed.add(new SimpleCache(null, createTime, cache.cacheType, value));
                        }
                        for (SimpleCache item : flushed) {
                            // The buffer is keyed by create time, so records sharing a create time
                            // overwrite each other there.
                            cache.getMemoryCache().remove(Long.valueOf(item.getCreateTime()));
                        }
                        ArrayList<SimpleCache> incoming = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(records, 10));
                        for (Pair<Long, String> record : records) {
                            long createTime = record.getFirst().longValue();
                            String value = record.getSecond();
                            incoming.add(new SimpleCache(null, createTime, cache.cacheType, value));
                        }
                        result = cache.insertCaches(CollectionsKt.plus(flushed, incoming));
                    } else {
                        ArrayList<Long> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(records, 10));
                        for (Pair<Long, String> record : records) {
                            long createTime = record.component1().longValue();
                            String value = record.component2();
                            cache.getMemoryCache().put(createTime, value);
                            // -2 marks a record held only in memory, in the logged result.
                            ids.add(Long.valueOf(-2L));
                        }
                        result = ids;
                    }
                }
                IKLog.d("APM_SLA", "Sava Pre record in local cache, " + records + ", " + result, new Object[0]);
            }
        }
        log("SLA白名单 -> " + pathConfig);

        SlaConfig sla;
        Integer switchValue;
        // Only a switch value of exactly 1 enables SLA. A null config, a null sla section, a null
        // switch or any other value stops it.
        boolean enabled = config != null && (sla = config.getSla()) != null
                && (switchValue = sla.getSwitch()) != null && switchValue.intValue() == 1;
        if (enabled) {
            start();
            log("开启SLA");
        } else {
            stop();
            log("关闭SLA");
        }
    }

    /**
     * Static, so it is set before the instance field logger copies it.
     */
    public static final PrinterLogType LOG = new PrinterLogType("SlaPlugin");
}
