package app.lib.base.tracker.send;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;

/** Stores the events into the zone, on the tracker's executor. */
public final class ChunkSendTask implements Runnable {
    private final KVChunk zone;
    private final TrackerData[] data;

    public ChunkSendTask(KVChunk zone, TrackerData[] data) {
        this.zone = zone;
        this.data = data;
    }

    @Override
    public void run() {
        zone.add(data);
    }
}
