/*
 * Sends events at once, and falls back to the non-real-time path when sending is switched off or a
 * send fails. Each batch is first copied into an empty chunk taken from the priority's storage
 * zone, so the events are held in storage while the request is in flight. On failure that chunk is
 * merged into the storage's accumulation zone; on success it is cleared. The KVChunk and
 * string-list overloads always throw.
 */
package com.quavatro.ingkee.tracker.send;

import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.send.base.SendCallback;
import com.quavatro.ingkee.tracker.send.base.SendStrategy;
import com.quavatro.ingkee.tracker.storage.TrackerDataPersistenceStrategy;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public class RealTimeSendStrategy extends SendStrategy {
    /**
     * Receives the whole batch whenever the enable switch is off; the enabled path does not use
     * it.
     */
    final UnrealTimeSendStrategy mUnrealTimeSendStrategy;
    private final ScheduledExecutorService mScheduledExecutorService;

    public RealTimeSendStrategy(UnrealTimeSendStrategy mDefaultUnrealTimeSendStrategy, ScheduledExecutorService scheduledExecutorService) {
        mUnrealTimeSendStrategy = mDefaultUnrealTimeSendStrategy;
        mScheduledExecutorService = scheduledExecutorService;
    }

    @Override
    public void send(KVChunk kvChunk, TrackerPriority priority, SendCallback sendCallback) {
        throw new UnsupportedOperationException("暂不支持该方法");
    }

    @Override
    public void send(List<String> data, TrackerPriority priority, SendCallback sendCallback) {
        throw new UnsupportedOperationException("暂不支持该方法");
    }

    @Override
    public void send(final TrackerData[] dataArr, final TrackerPriority priority, final SendCallback sendCallback) {
        // When switched off, the batch goes to the non-real-time strategy on the caller's thread,
        // together with the caller's own callback.
        if (!isEnable()) {
            TrackerLogger.v("RealTimeSendStrategy: 埋点开关未打开, 实时埋点转非实时埋点");
            mUnrealTimeSendStrategy.send(dataArr, priority, sendCallback);
            return;
        }
        mScheduledExecutorService.submit(() -> {
            // This is null when the persistence strategy is not yet available; the batch is still
            // sent, but nothing is kept for a failure.
            final KVChunk newChunk = newRunTimeIsolateStorageChunk(priority);
            if (newChunk != null) {
                newChunk.add(dataArr);
            }
            // The wrapping callback does the storage bookkeeping first and then forwards each
            // outcome to the caller's callback, which may be null.
            super.send(dataArr, priority, new SendCallback() {
                @Override
                public void onFailure(String errorMsg) {
                    String wrappedErrorMsg = String.format("实时埋点发送失败, errorMsg=%s, 转非实时埋点存储", errorMsg);
                    // The merge is queued on the executor rather than run inside the callback, so
                    // the caller hears of the failure without waiting for it.
                    mScheduledExecutorService.submit(() -> {
                        if (newChunk == null) {
                            return;
                        }
                        final TrackerDataPersistenceStrategy dataPersistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
                        if (dataPersistenceStrategy == null) {
                            TrackerLogger.e("RealTimeSendStrategy: 埋点库未初始化，无法存储实时失败埋点");
                            return;
                        }
                        final TrackerDataStorage trackerDataStorage = dataPersistenceStrategy.decideStorage(priority);
                        if (trackerDataStorage == null) {
                            TrackerLogger.e("RealTimeSendStrategy: Storage策略错误，无法合并实时失败埋点");
                            return;
                        }
                        // Moves the held copy into the accumulation zone of the priority's
                        // storage, the same place the non-real-time sender returns its own failed
                        // chunks to.
                        trackerDataStorage.getAccumulationZone().mergeChuck(newChunk);
                    });
                    // The retry path receives the wrapped message, while the caller's onFailure
                    // receives the raw error text.
                    onRetry(wrappedErrorMsg);
                    if (sendCallback != null) {
                        sendCallback.onFailure(errorMsg);
                    }
                }

                @Override
                public void onRetry(String errorMsg) {
                    if (sendCallback != null) {
                        sendCallback.onRetry(errorMsg);
                    }
                    TrackerLogger.d("RealTimeSendStrategy: " + errorMsg);
                }

                @Override
                public void onSuccess() {
                    // The copy kept for a failure is dropped, so a later start does not send it again.
                    if (newChunk != null) {
                        newChunk.clearAll();
                    }
                    if (sendCallback != null) {
                        sendCallback.onSuccess();
                    }
                    TrackerLogger.v("RealTimeSendStrategy: 实时埋点发送成功, dataArr.length=" + dataArr.length);
                }
            });
        });
    }

    private KVChunk newRunTimeIsolateStorageChunk(TrackerPriority priority) {
        final TrackerDataPersistenceStrategy dataPersistenceStrategy = Trackers.getInstance().getTrackerDataPersistenceStrategy();
        if (dataPersistenceStrategy != null) {
            // The new chunk starts empty and belongs to the priority's storage zone; the caller
            // fills it with the batch.
            return dataPersistenceStrategy.decideStorageZone(priority).subEmptyChunk();
        }
        return null;
    }
}
