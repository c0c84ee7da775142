package com.quavatro.ingkee.tracker.storage;

import android.content.Context;

import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.send.UnrealTimeSendStrategy;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * One TrackerDataStorage (one MMKV file, named after the priority) per priority. New events go to
 * the normal zone; events whose upload failed wait in the accumulation zone.
 */
public class TrackerDataPersistenceStrategy {
    private final Map<TrackerPriority, TrackerDataStorage> mStorages = new EnumMap<>(TrackerPriority.class);

    public TrackerDataPersistenceStrategy(Context context, ScheduledExecutorService executorService) {
        for (TrackerPriority priority : TrackerPriority.values()) {
            mStorages.put(priority, TrackerDataStorage.create("tracker_" + priority.name(), context, executorService));
        }
    }

    public TrackerDataStorage decideStorage(TrackerPriority priority) {
        return mStorages.get(priority);
    }

    public KVChunk decideStorageZone(TrackerPriority priority) {
        return decideStorage(priority).getNormalStorageZone();
    }

    /**
     * Takes the newest events, at most 200 of each zone, out of both zones for one upload: the
     * accumulation zone's first, then the normal zone's. An empty zone gives null.
     */
    public KVChunk[] isolateNewestTrackerData(TrackerPriority priority) {
        TrackerDataStorage storage = decideStorage(priority);
        return new KVChunk[]{isolateNewest(storage.getAccumulationZone()), isolateNewest(storage.getNormalStorageZone())};
    }

    private static KVChunk isolateNewest(KVChunk zone) {
        synchronized (zone.getLock()) {
            int count = zone.count();
            if (count == 0) {
                return null;
            }
            return zone.subIsolatedChunk(Math.max(0, count - UnrealTimeSendStrategy.DEFAULT_MAX_SEND_NUMBER_OF_CUMULATED_PARTITION), count - 1);
        }
    }

    public Map<TrackerPriority, TrackerDataStorage> getAllTrackerDataStorages() {
        return mStorages;
    }
}
