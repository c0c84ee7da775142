/*
 * Stores events in per-priority storage and sends them later in batches on a fixed schedule. The
 * first KVChunk or TrackerData[] send starts three fixed-rate jobs, once, for the Core, Important
 * and Normal priorities; nothing is scheduled before that. Each job isolates the newest stored
 * chunks and sends all their values as one string list. On success it clears those chunks, and on
 * failure it merges them back into the accumulation zone. The string-list overload always throws.
 */
package com.quavatro.ingkee.tracker.send;

import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.send.base.SendCallback;
import com.quavatro.ingkee.tracker.send.base.SendStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataPersistenceStrategy;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.storage.base.StorageChunk;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import app.lib.base.tracker.send.ChunkSendTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnrealTimeSendStrategy extends SendStrategy {
    public static final int DEFAULT_THRESHOLD_CUMULATED_PARTITION = 200;
    public static final int DEFAULT_MAX_SEND_NUMBER_OF_CUMULATED_PARTITION = 200;
    /**
     * Seconds between scheduled sends when the config is missing or gives zero or less.
     */
    public static final int DEFAULT_SEND_INTERVAL = 20;
    /**
     * Seconds added to each later priority's first delay, so the three jobs start at different
     * times.
     */
    private static final int FIRST_DELAY_DIFF_STEP = 5;

    public final ScheduledExecutorService mScheduledExecutorService;
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public UnrealTimeSendStrategy(ScheduledExecutorService scheduledExecutorService) {
        mScheduledExecutorService = scheduledExecutorService;
    }

    private void lazyInitIfNeed() {
        // compareAndSet makes doInit run once even when several threads send at the same moment,
        // so an overriding doInit, such as the background-listener setup, also runs once.
        if (initialized.compareAndSet(false, true)) {
            doInit();
        }
    }

    /**
     * 延迟初始化定时发送任务，若外部没调用发送则永远不初始化
     */
    public void doInit() {
        delayThenScheduleSend();
    }

    @Override
    public void send(KVChunk kvChunk, TrackerPriority priority, SendCallback sendCallback) {
        lazyInitIfNeed();
        final TrackerDataPersistenceStrategy dataPersistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
        if (dataPersistenceStrategy == null) {
            TrackerLogger.e("UnrealTimeSendStrategy: iktracker未初始化, 无法发送非实时埋点");
            return;
        }
        //chunk持久化
        dataPersistenceStrategy.decideStorageZone(priority).mergeChuck(kvChunk);
        TrackerLogger.v("UnrealTimeSendStrategy: 新增非实时埋点, count=" + kvChunk.count());
    }

    @Override
    public void send(List<String> data, TrackerPriority priority, SendCallback sendCallback) {
        throw new UnsupportedOperationException("暂不支持该方法");
    }

    @Override
    public void send(final TrackerData[] dataArr, final TrackerPriority priority, final SendCallback sendCallback) {
        lazyInitIfNeed();
        final TrackerDataPersistenceStrategy dataPersistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
        if (dataPersistenceStrategy == null) {
            TrackerLogger.e("UnrealTimeSendStrategy: iktracker未初始化, 无法发送非实时埋点");
            return;
        }
        //chunk持久化
        final KVChunk runtimeChunk = dataPersistenceStrategy.decideStorageZone(priority);
        mScheduledExecutorService.submit(new ChunkSendTask(runtimeChunk, dataArr));
    }

    public void sendUnrealTrackData(TrackerPriority priority) {
        final TrackerDataPersistenceStrategy persistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
        if (persistenceStrategy == null) {
            TrackerLogger.w("UnrealTimeSendStrategy: 埋点库未初始化，无法发送非实时埋点 priority=" + priority);
            return;
        }
        // This is checked after the persistence check; when switched off, stored data stays in
        // place for a later run.
        if (!isEnable()) {
            TrackerLogger.d("UnrealTimeSendStrategy: 埋点开关未打开, 暂不发送非实时埋点 priority=" + priority);
            return;
        }
        // These isolated chunks are kept in this array until the outcome is known, because both
        // callbacks below act on exactly these chunks.
        final KVChunk[] chunks = persistenceStrategy.isolateNewestTrackerData(priority);
        final List<String> data = new ArrayList<>();
        for (KVChunk chunk : chunks) {
            if (chunk == null) {
                continue;
            }
            data.addAll(chunk.getAllValues());
        }
        // An empty result skips reallySend entirely, so no callback fires and no retry event is
        // dispatched.
        if (data.size() <= 0) {
            TrackerLogger.v(String.format("UnrealTimeSendStrategy: 暂无待发送的priority=%s的非实时埋点，本次不发送", priority.name()));
            return;
        }
        TrackerLogger.v(String.format("UnrealTimeSendStrategy: 正在发送非实时埋点: priority=%s", priority.name()));
        reallySend(data, priority, new SendCallback() {
            @Override
            public void onFailure(String errorMsg) {
                //chunk回滚
                for (KVChunk chunk : chunks) {
                    if (chunk == null) {
                        continue;
                    }
                    // Each failed chunk is merged back into the accumulation zone of the
                    // priority's storage instead of being discarded.
                    final TrackerDataStorage dataStorage = persistenceStrategy.decideStorage(priority);
                    dataStorage.getAccumulationZone().mergeChuck(chunk);
                }
                String msg = String.format("非实时埋点发送失败, errorMsg=%s，稍后即将重试", errorMsg);
                // Calls this callback's own onRetry, which passes the message on to
                // dispatchRetryEvent.
                onRetry(msg);
                TrackerLogger.d(String.format("UnrealTimeSendStrategy: %s, priority=%s, count=%s", msg, priority.name(), data.size()));
            }

            @Override
            public void onSuccess() {
                //清空已发送成功的chunk
                for (KVChunk chunk : chunks) {
                    if (chunk == null) {
                        continue;
                    }
                    // Only a successful send clears the isolated chunks; on failure their data is
                    // kept by the merge above.
                    chunk.clearAll();
                }
                TrackerLogger.v(String.format("UnrealTimeSendStrategy: 非实时埋点发送成功, priority=%s, count=%s", priority, data.size()));
            }

            @Override
            public void onRetry(String msg) {
                dispatchRetryEvent(msg);
            }
        });
    }

    /**
     * The reallySend overloads call the parent's send directly, bypassing this class's overrides,
     * which store data rather than send it.
     */
    private void reallySend(List<String> data, TrackerPriority priority, SendCallback sendCallback) {
        super.send(data, priority, sendCallback);
    }

    private void reallySend(StorageChunk kvChunk, TrackerPriority priority, SendCallback sendCallback) {
        super.send(kvChunk, priority, sendCallback);
    }

    private void reallySend(TrackerData[] dataArr, TrackerPriority priority, SendCallback sendCallback) {
        super.send(dataArr, priority, sendCallback);
    }

    /**
     * With an interval of 20 s, Core first runs at 20 s, Important at 25 s and Normal at 30 s, and
     * each then repeats every 20 s, so the three priorities do not fire together.
     */
    private void delayThenScheduleSend() {
        final long recurrenceInterval = getScheduleInterval();
        delayThenScheduleSend(recurrenceInterval, recurrenceInterval, TrackerPriority.Core);
        delayThenScheduleSend(recurrenceInterval + FIRST_DELAY_DIFF_STEP, recurrenceInterval, TrackerPriority.Important);
        delayThenScheduleSend(recurrenceInterval + 2 * FIRST_DELAY_DIFF_STEP, recurrenceInterval, TrackerPriority.Normal);
        TrackerLogger.i("UnrealTimeSendStrategy: unreal time send schedule started.");
    }

    private void delayThenScheduleSend(long initialDelay, long recurrenceInterval, TrackerPriority priority) {
        // Each job runs on the shared executor at a fixed rate; if one run throws,
        // ScheduledExecutorService suppresses every later run of that job.
        mScheduledExecutorService.scheduleAtFixedRate(() -> sendUnrealTrackData(priority), initialDelay, recurrenceInterval, TimeUnit.SECONDS);
    }


    private long getScheduleInterval() {
        final TrackerConfig config = Trackers.getInstance().getTrackerConfig();
        // The interval comes from getRetryInterval and is read once at init, so later config
        // changes do not reschedule the jobs. A missing config or a value of zero or less falls
        // back to 20; for example, -5 becomes 20.
        long scheduleInterval = (config != null ? config.getRetryInterval() : DEFAULT_SEND_INTERVAL);
        if (scheduleInterval <= 0) {
            scheduleInterval = DEFAULT_SEND_INTERVAL;
        }
        return scheduleInterval;
    }
}
