/*
 * Holds tracker entries in two in-memory chunks, an accumulation chunk that is time-sensitive and
 * a normal chunk, while an MMKV file loads on the supplied executor. When the load succeeds,
 * disk-backed chunks are built on that MMKV and each is handed its memory counterpart through
 * mergeChuck. The zone getters return the disk chunk once it exists and the memory chunk before
 * that, so callers should fetch a zone each time rather than keep one. getMMKV never waits for
 * loading to finish. If free space is too low or MMKV fails to open, the future yields null and
 * every read stays on the memory chunks.
 */
package com.quavatro.ingkee.tracker.storage.base;

import android.content.Context;
import android.text.TextUtils;

import com.quavatro.ingkee.tracker.utils.FileUtils;
import com.quavatro.ingkee.tracker.utils.ProcessUtils;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;
import com.tencent.mmkv.MMKV;

import app.text.StringBuilderUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 埋点数据存储
 *
 * 底层采用mmkv作为存储引擎, 将埋点数据存储在Android系统的files区域
 *
 */
public class TrackerDataStorage {

    private static final String SUB_STORAGE_PATH = "tracker_data_storage"; // tracker存储数据的子路径

    private static final String ACCUMULATION_CHUNK_ID = "Accumulation"; // 堆积区id
    private static final String NORMAL_CHUNK_ID = "Normal"; // 普通区id

    /**
     * 30 * 1024 * 1024 = 31457280 bytes; the load check uses strict less-than, so exactly this
     * much free space still selects disk storage.
     */
    private static final long MIN_ALLOWED_STORAGE_SPACE = 30 * 1024 * 1024; // MMKV存储的最小可用磁盘空间

    private final String mFileName; // 存储区的名称
    private final TimeSensitiveMemoryChunk mAccumulationMemoryZone; // 堆积区内存分区
    /**
     * Stays null until applyStorageZone runs on the loader thread, then is assigned once; the same
     * holds for mNormalStorageZone.
     */
    private TimeSensitiveStorageChunk mAccumulationStorageZone; // 堆积区外存分区
    private final MemoryChunk mNormalMemoryZone; // 普通区内存分区
    private StorageChunk mNormalStorageZone; // 普通区外存分区
    /**
     * Yields null in memory-only mode or on load failure; it is read only through getMMKV, which
     * never blocks on it.
     */
    private final Future<MMKV> mHostFuture;

    private TrackerDataStorage(String fileName, String specificPath, Context context, ExecutorService executorService) {
        mFileName = fileName;

        mAccumulationMemoryZone = new TimeSensitiveMemoryChunk(ACCUMULATION_CHUNK_ID);
        mNormalMemoryZone = new MemoryChunk(NORMAL_CHUNK_ID);

        TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, 即将进行异步加载, path=%s", mFileName, specificPath));
        // The space check and the MMKV load run on the executor, so construction returns at once;
        // until they finish, all data goes to the memory chunks.
        mHostFuture = executorService.submit(() -> {
            MMKV mmkv;
            long usableSpace = FileUtils.getUsableSpace(specificPath, context);
            if (usableSpace < MIN_ALLOWED_STORAGE_SPACE) {
                TrackerLogger.i(String.format("TrackerDataStorage: 检测到可用存储空间 %sMB <= %sMB, 将使用内存存储埋点数据, originFileName=%s, path=%s",
                        usableSpace / 1024 / 1024, MIN_ALLOWED_STORAGE_SPACE / 1024 / 1024, mFileName, specificPath));
                mmkv = null;
            } else {
                mmkv = loadMMKVSafely(mFileName, specificPath);
                if (mmkv != null) {
                    applyStorageZone(mmkv);
                } else {
                    TrackerLogger.i(String.format("TrackerDataStorage: MMKV加载失败, 将使用内存存储埋点数据, originFileName=%s", mFileName));
                }
            }
            return mmkv;
        });
    }

    private void applyStorageZone(MMKV hostMMKV) {
        // Returns early when both disk zones already exist; the check repeats under the lock so
        // only one caller builds them.
        if (mAccumulationStorageZone != null && mNormalStorageZone != null) {
            return;
        }
        // The zone getters and counters synchronize on this same monitor, so they wait until both
        // disk zones are created and the memory chunks handed over.
        synchronized (this) {
            if (mAccumulationStorageZone != null && mNormalStorageZone != null) {
                return;
            }
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, mmapID=%s 正在配置外存存储区", mFileName, hostMMKV.mmapID()));
            mAccumulationStorageZone = new TimeSensitiveStorageChunk(hostMMKV, ACCUMULATION_CHUNK_ID);
            mAccumulationStorageZone.mergeChuck(mAccumulationMemoryZone);

            mNormalStorageZone = new StorageChunk(hostMMKV, NORMAL_CHUNK_ID);
            mNormalStorageZone.mergeChuck(mNormalMemoryZone);
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, mmapID=%s 已切换到外存存储区", mFileName, hostMMKV.mmapID()));
        }
    }

    /**
     * Directory is <filesDir>/tracker_data_storage/<process name>, or
     * <filesDir>/tracker_data_storage when the process name is empty, giving each process its own
     * MMKV directory.
     */
    public static TrackerDataStorage create(String fileName, Context app, ExecutorService executorService) {
        String currentProcessName = ProcessUtils.getCurrentProcessName(app);
        String filesAbsolutePath = app.getFilesDir()
                .getAbsolutePath();
        String specificPath;
        if (TextUtils.isEmpty(currentProcessName)) {
            specificPath = StringBuilderUtils.join(StringBuilderUtils.newBuilder(filesAbsolutePath), File.separator, SUB_STORAGE_PATH);
        } else {
            specificPath = StringBuilderUtils.join(StringBuilderUtils.newBuilder(filesAbsolutePath), File.separator, SUB_STORAGE_PATH, File.separator, currentProcessName);
        }
        return new TrackerDataStorage(fileName, specificPath, app, executorService);
    }

    private MMKV getMMKV() {
        // Because of the isDone check, get returns right away and the 20 ms timeout is only an
        // upper bound; any failure is logged and treated like memory mode by returning null.
        if (mHostFuture != null && mHostFuture.isDone()) {
            try {
                return mHostFuture.get(20, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException e) {
                TrackerLogger.i("TrackerDataStorage: getMMKV failed, e=" + e);
            } catch (TimeoutException e) {
                TrackerLogger.i("TrackerDataStorage: getMMKV timeout, mmkv未完成加载, e=" + e);
            }
        }
        return null;
    }

    private MMKV loadMMKVSafely(String fileName, String specificPath) {
        try {
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, 加载中, path=%s", fileName, specificPath));
            // Opens in MULTI_PROCESS_MODE with a null crypt key under the per-process path;
            // catching Throwable also covers native load errors.
            MMKV mmkv = MMKV.mmkvWithID(fileName, MMKV.MULTI_PROCESS_MODE, null, specificPath);
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, 加载完成, actualSize=%s, fileSize=%s, mmkvID=%s",
                    fileName, mmkv.actualSize(), mmkv.totalSize(), mmkv.mmapID()));
            return mmkv;
        } catch (Throwable throwable) {
            TrackerLogger.i(String.format("TrackerDataStorage: 埋点存储文件%s, 加载失败, path=%s, throwable=%s", fileName, specificPath, throwable));
            return null;
        }
    }

    public synchronized KVChunk getAccumulationZone() {
        return mAccumulationStorageZone != null ? mAccumulationStorageZone : mAccumulationMemoryZone;
    }

    /**
     * mmkv.count() counts every key in the file, across both chunks, plus the memory entries; it
     * is 0 for the file part until loading completes.
     */
    public synchronized long getActualCount() {
        return getActualStorageCount() + getMemoryCount();
    }

    public String getActualFileName() {
        MMKV mmkv = getMMKV();
        if (mmkv == null) {
            return "";
        }
        String mmkvID = mmkv.mmapID();
        // Returns "" while MMKV is not loaded or absent, and "memory store" when MMKV reports no
        // mmap ID.
        return mmkvID == null ? "memory store" : mmkvID;
    }

    /**
     * 获得文件的实际大小
     */
    public synchronized long getActualFileSize() {
        MMKV mmkv = getMMKV();
        if (mmkv == null) {
            return 0;
        }
        return mmkv.actualSize();
    }

    /**
     * 获得文件存储的实际条目
     */
    public synchronized long getActualStorageCount() {
        MMKV mmkv = getMMKV();
        if (mmkv == null) {
            return 0;
        }
        return mmkv.count();
    }

    /**
     * Unlike getActualCount, the file part here is the sum of the two disk chunks' own counts,
     * which is 0 before they are created.
     */
    public synchronized long getCurrentCount() {
        return getCurrentStorageCount() + getMemoryCount();
    }

    /**
     * 获得当前存储的trackerEntity数量
     *
     * @return the size of currently stored trackerEntity
     */
    public synchronized long getCurrentStorageCount() {
        long size = 0;
        if (mNormalStorageZone != null) {
            size += mNormalStorageZone.count();
        }
        if (mAccumulationStorageZone != null) {
            size += mAccumulationStorageZone.count();
        }
        return size;
    }

    public synchronized long getMemoryCount() {
        // The cast to long comes before the addition, so two large int counts cannot overflow.
        return (long) mAccumulationMemoryZone.count() + mNormalMemoryZone.count();
    }

    public synchronized KVChunk getNormalStorageZone() {
        return mNormalStorageZone != null ? mNormalStorageZone : mNormalMemoryZone;
    }

    /**
     * 获得当前存储文件占用的总的磁盘总大小
     *
     * @return current total storage file size
     */
    public synchronized long getTotalFileSize() {
        MMKV mmkv = getMMKV();
        if (mmkv == null) {
            return 0;
        }
        return mmkv.totalSize();
    }

    /**
     * 磁盘内存收缩
     * 使用该方法可以对磁盘空间进行收缩, 优化磁盘空间占用
     */
    public void trim() {
        // Does nothing until MMKV has finished loading, or ever when running in memory-only mode.
        MMKV mmkv = getMMKV();
        if (mmkv == null) {
            return;
        }
        mmkv.trim();
    }

}
