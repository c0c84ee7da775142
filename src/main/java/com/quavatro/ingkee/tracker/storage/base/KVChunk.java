/*
 * Abstract keyed container of JSON tracker records, where each record key comes from a SnowFlake
 * ID generator registered under the chunk ID at construction. Subclasses keep records in memory or
 * in an MMKV file. They can split off sub-chunks that point back to a root parent, and they can
 * merge another chunk's records into themselves.
 */
package com.quavatro.ingkee.tracker.storage.base;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.SnowFlakeID;

import java.util.ArrayList;
import java.util.List;

public abstract class KVChunk {

    public final KVChunk mRootParent;
    public final String mChunkID;

    public final SnowFlakeID.SnowFlakeIDGenerator mSnowFlakeIDGenerator;

    public KVChunk(String chunkID, KVChunk parent) {
        mChunkID = chunkID;
        mRootParent = parent;
        // Each chunk instance registers its generator at construction, so every chunk created with
        // the same ID passes that ID to register again.
        mSnowFlakeIDGenerator = SnowFlakeID.SnowFlakeIDGenerator.register(chunkID);
    }

    public String getChunkID() {
        return mChunkID;
    }

    public KVChunk getRootParent() {
        return mRootParent;
    }

    public abstract KVChunk subIsolatedChunk(int fromIndex, int toIndex);

    public abstract KVChunk subEmptyChunk();

    public abstract void mergeChuck(KVChunk child);

    public abstract boolean add(String content);

    public abstract boolean add(TrackerData data);

    public abstract void add(TrackerData[] datas);

    public abstract int count();

    public abstract void clearAll();

    public abstract String getJsonValue(String key);

    public abstract TrackerData getValue(String key);

    public abstract ArrayList<String> getAllValues();

    public abstract List<String> getAllKeys();

    /**
     * The chunk itself is the monitor, so its synchronized methods and a merging chunk's
     * synchronized (child.getLock()) block use the same lock.
     */
    public Object getLock() {
        return this;
    }
}
