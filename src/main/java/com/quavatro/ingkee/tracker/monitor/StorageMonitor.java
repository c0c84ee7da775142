/*
 * Periodically logs the size and pending counts of each priority's tracker storage and asks the
 * configured trim strategy to shrink it. startMonitor schedules one fixed-rate task that first
 * runs after 2 minutes and then every 30 minutes. Each run reads the persistence and trim
 * strategies from Trackers afresh, so it uses whichever are set at that moment. Stopping is not
 * supported, so the task keeps running until its executor is shut down.
 */
package com.quavatro.ingkee.tracker.monitor;

import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.monitor.base.Monitor;
import com.quavatro.ingkee.tracker.storage.TrackerDataPersistenceStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataStorageTrimStrategy;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class StorageMonitor implements Monitor {
    private static final int DEFAULT_MONITOR_INTERVAL_MINUTE = 30;
    private static final int DEFAULT_MONITOR_FIRST_DELAY_MINUTE = 2;
    private final AtomicBoolean mWorkingFlag = new AtomicBoolean(false);
    private final ScheduledExecutorService mScheduledExecutorService;

    public StorageMonitor(ScheduledExecutorService scheduledExecutorService) {
        // A null executor is replaced by a new single-thread scheduler created just for this
        // monitor.
        mScheduledExecutorService = (scheduledExecutorService != null ? scheduledExecutorService : Executors.newSingleThreadScheduledExecutor());
    }

    @Override
    public boolean isWorking() {
        return mWorkingFlag.get();
    }

    @Override
    public void startMonitor() {
        // The flag is never reset, because stopMonitor throws, so only the first call schedules
        // the task.
        if (mWorkingFlag.compareAndSet(false, true)) {
            mScheduledExecutorService.scheduleAtFixedRate(() -> {
                // Skips the work once the executor has been shut down or has terminated.
                if (!mScheduledExecutorService.isShutdown() && !mScheduledExecutorService.isTerminated()) {
                    final TrackerDataPersistenceStrategy trackerDataPersistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
                    // There is no persistence strategy until the tracker library is set up; this
                    // run is skipped and the check repeats at the next interval.
                    if (trackerDataPersistenceStrategy == null) {
                        return;
                    }
                    final Map<TrackerPriority, TrackerDataStorage> allTrackerDataStorages = trackerDataPersistenceStrategy.getAllTrackerDataStorages();
                    for (TrackerPriority trackerPriority : allTrackerDataStorages.keySet()) {
                        if (trackerPriority == null) {
                            continue;
                        }
                        final TrackerDataStorage storage = allTrackerDataStorages.get(trackerPriority);
                        if (storage == null) {
                            continue;
                        }
                        reportStorageState(trackerPriority, storage);
                        //尝试进行主动文件裁剪
                        final TrackerDataStorageTrimStrategy storageTrimStrategy = Trackers.getInstance().getTrackerDataStorageTrimStrategy();
                        // State is logged a second time only when trim returns true, giving before
                        // and after figures for the same storage.
                        if (storageTrimStrategy != null && storageTrimStrategy.trim(storage)) {
                            TrackerLogger.i(String.format("StorageMonitor: file=%s 已进行文件裁剪", storage.getActualFileName()));
                            reportStorageState(trackerPriority, storage);
                        }
                    }
                }
            }, DEFAULT_MONITOR_FIRST_DELAY_MINUTE, DEFAULT_MONITOR_INTERVAL_MINUTE, TimeUnit.MINUTES);
        }
    }

    @Override
    public void stopMonitor() {
        throw new RuntimeException("not support to stop storage monitor");
    }

    private void reportStorageState(TrackerPriority trackerPriority, TrackerDataStorage storage) {
        // The accumulation-zone and normal-zone counts are the records waiting to be sent. A null
        // priority would print as an empty string, although the loop above already skips null
        // keys.
        TrackerLogger.i(String.format("StorageMonitor: priority=%s file=%s, actualFileSize=%s, fileSize=%s, memCount=%s, accumulatedCount[待发送]=%s, normalCount[待发送]=%s, totalCount[待发送]=%s", trackerPriority == null ? "" : trackerPriority.name(), storage.getActualFileName(), storage.getActualFileSize(), storage.getTotalFileSize(), storage.getMemoryCount(), storage.getAccumulationZone().count(), storage.getNormalStorageZone().count(), storage.getCurrentCount()));
    }
}
