/*
 * Chunk backed by an MMKV file, where the records live in the file and this object keeps the list
 * of keys that belong to it. The root chunk builds that list by scanning the file for valid keys
 * with its prefix. Sub-chunks share the same MMKV host but own a separate key list, taken out of
 * the parent's list. Merging either hands over keys without touching the data, when both chunks
 * use the same file, or copies each value across and then deletes it from the source.
 */
package com.quavatro.ingkee.tracker.storage.base;

import android.text.TextUtils;

import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.SnowFlakeID;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class StorageChunk extends KVChunk {

    /**
     * The MMKV store holding the records, shared by a root chunk and every sub-chunk split from
     * it.
     */
    public final MMKV mHost;

    /**
     * Index of this chunk's keys; count, getAllKeys, getAllValues and clearAll all work from this
     * list rather than from the file.
     */
    public List<String> mSnowFlakeIDKeys;

    /**
     * 创建组
     */
    public StorageChunk(MMKV host, String chunkID) {
        super(chunkID, null);
        mHost = host;
        mSnowFlakeIDKeys = collectKeys();
    }

    /**
     * The given list is used directly as this chunk's index, without a copy.
     */
    public StorageChunk(MMKV host, String chunkID, List<String> keys, StorageChunk parent) {
        super(chunkID, parent);
        mHost = host;
        mSnowFlakeIDKeys = keys;
    }

    /**
     * 根据前辍过滤，返回有效且这个容器能处理的key
     */
    private LinkedList<String> collectKeys() {
        LinkedList<String> result = new LinkedList<>();
        // A null key array from MMKV yields an empty list, so the chunk starts with no records.
        String[] keys = mHost.allKeys();
        if (keys == null) {
            return result;
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            if (!SnowFlakeID.SnowFlakeIDParser.isValidID(key)) {
                continue;
            }
            String init = SnowFlakeID.SnowFlakeIDParser.parseBizPrefix(key);
            if (mChunkID.equals(init)) {
                result.add(key);
            }
        }
        return result;
    }

    @Override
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

    @Override
    public synchronized boolean add(TrackerData data) {
        return add(data.toJson());
    }

    @Override
    public synchronized boolean add(String content) {
        String key = mSnowFlakeIDGenerator.generateSnowFlakeID();
        // The key is indexed only after the write succeeds, so a failed encode leaves nothing
        // orphaned in the list.
        boolean result = mHost.encode(key, content);
        if (result) {
            mSnowFlakeIDKeys.add(key);
        }
        return result;
    }

    @Override
    public synchronized void clearAll() {
        // Only the indexed keys are deleted from the file, so records with this prefix that are
        // held by sibling chunks stay in place.
        String[] keys = new String[mSnowFlakeIDKeys.size()];
        keys = mSnowFlakeIDKeys.toArray(keys);
        mHost.removeValuesForKeys(keys);
        mSnowFlakeIDKeys = new LinkedList<>();
    }

    @Override
    public synchronized int count() {
        return mSnowFlakeIDKeys.size();
    }

    public String getActualFileName() {
        return mHost.mmapID();
    }

    @Override
    public synchronized List<String> getAllKeys() {
        return new ArrayList<>(mSnowFlakeIDKeys);
    }

    @Override
    public synchronized ArrayList<String> getAllValues() {
        ArrayList<String> result = new ArrayList<>();
        for(String key : mSnowFlakeIDKeys) {
            if (key == null) {
                continue;
            }
            // Keys whose value is missing from the file are skipped, so the result can be shorter
            // than count().
            String content = mHost.decodeString(key, null);
            if (content != null) {
                result.add(content);
            }
        }
        return result;
    }

    @Override
    public String getJsonValue(String key) {
        // Reads the file directly, so this returns a value for any key in the store, whether or
        // not this chunk has it indexed.
        return mHost.getString(key, null);
    }

    @Override
    public TrackerData getValue(String key) {
        return TrackerData.fromJson(getJsonValue(key));
    }

    /**
     * 合并容器
     */
    public synchronized void mergeChuck(KVChunk child) {
        // Snapshot of the current keys, used to avoid indexing the same key twice during the
        // merge.
        HashSet<String> keys = new HashSet<>(mSnowFlakeIDKeys);
        synchronized (child.getLock()) {
            if (child instanceof StorageChunk) {
                StorageChunk sc = (StorageChunk) child;
                // Both chunks write to the same MMKV file, so the data is already in place; only
                // the child's keys move over, and the child gets a fresh list instead of clearAll,
                // which would delete the values just adopted.
                if (sc.getActualFileName().equals(getActualFileName())) {
                    for (String key : sc.mSnowFlakeIDKeys) {
                        if (key == null) {
                            continue;
                        }
                        if (keys.contains(key)) {
                            continue;
                        }
                        mSnowFlakeIDKeys.add(key);
                    }
                    sc.mSnowFlakeIDKeys = new LinkedList<>();
                    return;
                }
            }

            List<String> allKeys = child.getAllKeys();
            for (String key : allKeys) {
                if (key == null) {
                    continue;
                }
                String value = child.getJsonValue(key);
                if (value == null) {
                    continue;
                }
                // Cross-store path: each value is written into this file before the child's
                // clearAll removes it from the child's own storage.
                mHost.putString(key, value);
                if (!keys.contains(key)) {
                    mSnowFlakeIDKeys.add(key);
                }
            }
            child.clearAll();
        }
    }


    /**
     * The empty sub-chunk writes to the same file and links to this chunk's root, or to this chunk
     * if it is the root.
     */
    public StorageChunk subEmptyChunk() {
        StorageChunk root = this;
        if (mRootParent instanceof StorageChunk) {
            root = (StorageChunk) mRootParent;
        }
        return new StorageChunk(mHost, mChunkID, new LinkedList<>(), root);
    }

    public synchronized StorageChunk subIsolatedChunk(int fisrt, int end) {
        // An out-of-range request is only logged here; execution continues into the removal loop.
        if (fisrt < 0 || end >= mSnowFlakeIDKeys.size() || fisrt > end) {
            TrackerLogger.e(String.format("StorageChunk: index 范围错误, length=%s, fromIndex=%s, toIndex=%s", mSnowFlakeIDKeys.size(), fisrt, end));
        }

        LinkedList<String> keys = new LinkedList<>();
        // Removing from the highest index down keeps the lower indexes valid; because each key is
        // appended, first=0 and end=2 gives the new list [k2, k1, k0], the reverse of this list's
        // order.
        for (int i = end; i >= fisrt; i--) {
            String key = mSnowFlakeIDKeys.remove(i);
            if (key != null) {
                keys.add(key);
            }
        }

        StorageChunk root = this;
        if (mRootParent instanceof StorageChunk) {
            root = (StorageChunk) mRootParent;
        }
        return new StorageChunk(mHost, mChunkID, keys, root);
    }

}
