/*
 * Memory chunk that also keeps its keys in an ordered list alongside the map and sorts them by
 * SnowFlake time after a merge. A sub-chunk split from it takes a contiguous index range of this
 * ordered list, rather than taking entries in hash-map iteration order. Every add, merge, clear
 * and split updates the map and the list together.
 */
package com.quavatro.ingkee.tracker.storage.base;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import app.tracker.storage.chunk.order.comparator.SnowFlakeKeyTimeComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TimeSensitiveMemoryChunk extends MemoryChunk {

    /**
     * Ordered keys matching the entries in mSource; subIsolatedChunk uses positions in this list.
     */
    public List<String> mSnowFlakeIDKeys;

    public TimeSensitiveMemoryChunk(String chunkID) {
        super(chunkID);
        // The superclass constructor starts with an empty map, so this list starts empty and the
        // sort has nothing to reorder.
        mSnowFlakeIDKeys = new LinkedList<>(mSource.keySet());
        sortKeysByTime(mSnowFlakeIDKeys);
    }

    public TimeSensitiveMemoryChunk(Map<String, String> source, String chunkID, MemoryChunk parent, List<String> sorts) {
        super(source, chunkID, parent);
        // The caller's list is taken as the order; the map has already been filtered by prefix,
        // but this list is not.
        mSnowFlakeIDKeys = sorts;
    }

    private synchronized void sortKeysByTime(List<String> keys) {
        Collections.sort(keys, SnowFlakeKeyTimeComparator.INSTANCE);
    }

    public synchronized void add(TrackerData[] datas) {
        for (TrackerData data : datas) {
            if (data != null) {
                String content = data.toJson();
                if (!add(content)) {
                    TrackerLogger.w("因存储失败导致一个埋点可能出现丢失: content=" + content);
                }
            }
        }
    }

    public boolean add(TrackerData data) {
        return add(data.toJson());
    }

    public synchronized boolean add(String value) {
        String key = mSnowFlakeIDGenerator.generateSnowFlakeID();
        mSource.put(key, value);
        // The key goes into both the map and the list, so the two stay the same size.
        mSnowFlakeIDKeys.add(key);
        return true;
    }

    public synchronized void clearAll() {
        super.clearAll();
        mSnowFlakeIDKeys = new ArrayList<>();
    }

    /**
     * 合并容器
     */
    public synchronized void mergeChuck(KVChunk child) {
        synchronized (child.getLock()) {
            List<String> allKeys = child.getAllKeys();
            for (String key : allKeys) {
                if (key == null) {
                    continue;
                }
                String value = child.getJsonValue(key);
                if (value == null) {
                    continue;
                }
                mSource.put(key, value);
                // Merged keys are appended in the child's order and only put into time order by
                // the sort after the loop.
                mSnowFlakeIDKeys.add(key);
            }
            child.clearAll();
        }
        sortKeysByTime(mSnowFlakeIDKeys);
    }

    public synchronized MemoryChunk subIsolatedChunk(int fisrt, int end) {
        // Because && binds tighter than ||, end is rejected only when it is out of range for both
        // the map and the list.
        if (fisrt < 0 || end >= mSource.size() && end >= mSnowFlakeIDKeys.size() || fisrt > end) {
            throw new IllegalArgumentException(String.format("index 范围错误, length=%s, fromIndex=%s, toIndex=%s", mSource.size(), fisrt, end));
        }

        Map<String, String> chunk = new HashMap<>();
        LinkedList<String> keys = new LinkedList<>();
        // Works from the high index down so the lower indexes stay valid. For fisrt=0, end=2 it
        // removes 2, 1, 0; each key goes to the front so the new chunk keeps time order.
        for (int i = end; i >= fisrt; i--) {
            String key = mSnowFlakeIDKeys.remove(i);
            String value = mSource.remove(key);
            keys.addFirst(key);
            chunk.put(key, value);
        }

        // The new chunk links to this chunk's root, or to this chunk when it has no MemoryChunk
        // parent.
        MemoryChunk root = this;
        if (mRootParent instanceof MemoryChunk) {
            root = (MemoryChunk) mRootParent;
        }
        return new TimeSensitiveMemoryChunk(chunk, mChunkID, root, keys);
    }
}
