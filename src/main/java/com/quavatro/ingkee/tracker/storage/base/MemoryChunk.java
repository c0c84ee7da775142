/*
 * In-memory chunk that stores records in a HashMap from generated SnowFlake key to JSON. Adding a
 * record generates a key and puts the pair into the map. A sub-chunk is built either empty or by
 * moving a range of entries out of this map. That sub-chunk keeps only keys whose business prefix
 * matches the chunk ID. Merging copies another chunk's entries in and then clears that chunk.
 */
package com.quavatro.ingkee.tracker.storage.base;

import android.text.TextUtils;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.SnowFlakeID;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoryChunk extends KVChunk {

    /**
     * Maps each SnowFlake key to the record's JSON; clearAll replaces the whole map rather than
     * emptying it.
     */
    public Map<String, String> mSource;

    public MemoryChunk(String chunkID) {
        super(chunkID, null);
        mSource = new HashMap<>();
    }

    public MemoryChunk(Map<String, String> source, String chunkID, MemoryChunk rootParent) {
        super(chunkID, rootParent);
        mSource = filterSource(chunkID, source);
    }

    /**
     * 仅挑选符合规则的数据
     */
    private Map<String, String> filterSource(String chunkID, Map<String, String> source) {
        // An empty input map is returned as is and becomes this chunk's own map, rather than a new
        // HashMap being made.
        if (source.isEmpty()) {
            return source;
        }
        Map<String, String> result = new HashMap<>();
        Set<String> keys = source.keySet();
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            // A key survives only if it is a valid SnowFlake ID whose parsed business prefix
            // equals this chunk's ID; entries with null values are dropped too.
            if (!SnowFlakeID.SnowFlakeIDParser.isValidID(key)) {
                continue;
            }
            String init = SnowFlakeID.SnowFlakeIDParser.parseBizPrefix(key);
            if (chunkID.equals(init)) {
                String value = source.get(key);
                if (value != null) {
                    result.put(key, value);
                }
            }
        }
        return result;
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

    /**
     * The in-memory put cannot report failure, so this always returns true and the batch add never
     * logs a loss.
     */
    public synchronized boolean add(String value) {
        String key = mSnowFlakeIDGenerator.generateSnowFlakeID();
        mSource.put(key, value);
        return true;
    }

    public synchronized void clearAll() {
        mSource = new HashMap<>();
    }

    public synchronized int count() {
        return mSource.size();
    }

    public synchronized List<String> getAllKeys() {
        return new ArrayList<>(mSource.keySet());
    }

    public synchronized ArrayList<String> getAllValues() {
        return new ArrayList<>(mSource.values());
    }

    public synchronized String getJsonValue(String key) {
        return mSource.get(key);
    }

    public TrackerData getValue(String key) {
        return TrackerData.fromJson(getJsonValue(key));
    }


    /**
     * 合并容器
     */
    public synchronized void mergeChuck(KVChunk child) {
        // The child stays locked for the whole copy, so nothing can be added to it between reading
        // its keys and clearing it.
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
            }
            // Clearing the child after copying moves the records instead of duplicating them; keys
            // the child already holds overwrite equal keys here.
            child.clearAll();
        }
    }


    /**
     * Sub-chunks point to this chunk's own root when there is one, so nesting never goes more than
     * one level below the root.
     */
    public MemoryChunk subEmptyChunk() {
        MemoryChunk root = this;
        if (mRootParent instanceof MemoryChunk) {
            root = (MemoryChunk) mRootParent;
        }
        return new MemoryChunk(new HashMap<>(), mChunkID, root);
    }

    public synchronized MemoryChunk subIsolatedChunk(int fisrt, int end) {
        // Both indexes are inclusive, so end must be below the size; for example, with 5 entries,
        // (1, 4) passes and (1, 5) throws.
        if (fisrt < 0 || end >= mSource.size() || fisrt > end) {
            throw new IllegalArgumentException(String.format("index 范围错误, length=%s, fromIndex=%s, toIndex=%s", mSource.size(), fisrt, end));
        }

        Map<String, String> chunk = new HashMap<>();
        Iterator<String> it = mSource.keySet().iterator();
        int index = 0; // 闭区间, 超过toIndex断开迭代. 注意KV数据库不保证key的有序性.
        // Entries before first are skipped and stay in this map, while entries from first to end
        // are removed from it. With first=1 and end=2, the first key iterated stays, and the next
        // two move out. A value that is empty is removed but not copied.
        while (it.hasNext() && index <= end) {
            String key = it.next();
            if (index < fisrt) {
                index++;
                continue;
            }
            if (key == null) {
                it.remove();
                continue;
            }
            String json = mSource.get(key);
            if (!TextUtils.isEmpty(json)) {
                chunk.put(key, json);
            }
            index++;
            it.remove();
        }
        MemoryChunk root = this;
        if (mRootParent instanceof MemoryChunk) {
            root = (MemoryChunk) mRootParent;
        }
        return new MemoryChunk(chunk, mChunkID, root);
    }
}
