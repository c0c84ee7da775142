/*
 * MMKV-backed chunk whose key list is sorted by SnowFlake time when loaded from the file and again
 * after each merge. Keys added later through add are appended without sorting.
 */
package com.quavatro.ingkee.tracker.storage.base;

import com.tencent.mmkv.MMKV;

import app.tracker.storage.chunk.order.comparator.SnowFlakeKeyTimeComparator;

import java.util.Collections;

public class TimeSensitiveStorageChunk extends StorageChunk {

    public TimeSensitiveStorageChunk(MMKV host, String chunkID) {
        super(host, chunkID);
        sortKeysByTime();
    }

    private synchronized void sortKeysByTime() {
        Collections.sort(mSnowFlakeIDKeys, SnowFlakeKeyTimeComparator.INSTANCE);
    }

    @Override
    public synchronized void mergeChuck(KVChunk child) {
        super.mergeChuck(child);
        // Re-sorting after the merge puts keys taken from the child into time order among this
        // chunk's keys.
        sortKeysByTime();
    }
}
