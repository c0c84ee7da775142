/*
 * Each of the three send overloads reduces its input to a list of JSON strings and hands it to
 * upload. upload builds the URL, posts the array asynchronously through IKNetworkManager and
 * reports back through onResult. Subclasses report retries through dispatchRetryEvent, which only
 * the global callbacks receive.
 */
package com.quavatro.ingkee.tracker.send.base;

import android.text.TextUtils;

import com.quavatro.ingkee.tracker.TrackerAtomManager;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.utils.UrlHelper;
import com.wellara.core.network.IKNetworkManager;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The upload itself: POSTs a JSON array of event JSONs to TrackerConfig.getUploadUrl(), with the
 * tracker's common fields (TrackerAtomManager.getAtomMap) as the query. A reply with dm_error 0 is
 * a success. Every outcome also goes to the global callbacks.
 */
public abstract class SendStrategy {
    /**
     * Copy-on-write lets callbacks register or unregister from any thread while a dispatch
     * iterates; addIfAbsent keeps each callback only once.
     */
    private final CopyOnWriteArrayList<SendCallback> mGlobalCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a change made on one thread is seen on the others.
     */
    private volatile boolean mEnable = true;

    public boolean isEnable() {
        return mEnable;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
    }

    public void registerGlobalSendCallback(SendCallback callback) {
        mGlobalCallbacks.addIfAbsent(callback);
    }

    public void unregisterGlobalSendCallback(SendCallback callback) {
        mGlobalCallbacks.remove(callback);
    }

    protected void dispatchRetryEvent(String msg) {
        for (SendCallback callback : mGlobalCallbacks) {
            callback.onRetry(msg);
        }
    }

    public void send(TrackerData[] dataArr, TrackerPriority priority, SendCallback sendCallback) {
        List<String> data = new ArrayList<>();
        for (TrackerData trackerData : dataArr) {
            // Null entries are skipped; an array that is empty or all null still posts "[]".
            if (trackerData != null) {
                data.add(trackerData.toJson());
            }
        }
        upload(data, sendCallback);
    }

    public void send(List<String> data, TrackerPriority priority, SendCallback sendCallback) {
        upload(data, sendCallback);
    }

    public void send(KVChunk kvChunk, TrackerPriority priority, SendCallback sendCallback) {
        // Every value in the chunk goes out in one request.
        upload(kvChunk.getAllValues(), sendCallback);
    }

    private void upload(List<String> data, final SendCallback sendCallback) {
        TrackerConfig config = Trackers.getInstance().getTrackerConfig();
        // A missing config, or a null from makeUrlSafely, fails the send at once without making a
        // request.
        String url = config == null ? null : UrlHelper.makeUrlSafely(config.getUploadUrl(), TrackerAtomManager.getInstance().getAtomMap());
        if (url == null) {
            onResult(sendCallback, "no upload url");
            return;
        }
        BaseRequest request = new BaseRequest();
        request.reqUrl = url;
        request.reqType = IKNetworkManager.REQ_TYPE.POST;
        request.buildType = IKNetworkManager.BUILD_TYPE.BYTE;
        // Each element is already JSON, so joining them with commas inside brackets makes one JSON
        // array: {"a":1} and {"b":2} become [{"a":1},{"b":2}], sent as UTF-8 bytes.
        request.extInfo = ("[" + TextUtils.join(",", data) + "]").getBytes(StandardCharsets.UTF_8);
        IKNetworkManager.getInstance().postAsyncHttp(request, new BaseResponse<>(BaseModel.class), new IKNetworkManager.NetworkCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel model) {
                // A reply that parses is still a failure unless dm_error is 0, and the message
                // then carries the code and error_msg.
                onResult(sendCallback, model.dm_error == 0 ? null : "dm_error=" + model.dm_error + ", error_msg=" + model.error_msg);
            }

            @Override
            public void onFailure(int failureType) {
                // failureType is passed on only as a number in the message.
                onResult(sendCallback, "network failure " + failureType);
            }
        });
    }

    /** errorMsg null means success. */
    private void onResult(SendCallback sendCallback, String errorMsg) {
        // Copying first adds the per-call callback without touching the shared list, and the
        // global callbacks hear the result before it does.
        List<SendCallback> callbacks = new ArrayList<>(mGlobalCallbacks);
        if (sendCallback != null) {
            callbacks.add(sendCallback);
        }
        for (SendCallback callback : callbacks) {
            if (errorMsg == null) {
                callback.onSuccess();
            } else {
                callback.onFailure(errorMsg);
            }
        }
    }
}
