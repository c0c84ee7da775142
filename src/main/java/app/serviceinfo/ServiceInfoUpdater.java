/*
 * Receives the outcome of a ServiceInfoFetchTask and drives the refresh schedule kept in the
 * listener's ServiceRefresher.State. On an unchanged md5, a success only throttles. On new data,
 * it updates kvCache, flushes the model to disk and checks the write before throttling. A failure
 * reschedules the next try on the state's handler, sooner or later depending on how long ago
 * startTime was.
 */
package app.serviceinfo;

import android.text.TextUtils;

import app.serviceinfo.refresh.Refreshable;
import app.serviceinfo.refresh.ServiceRefresher;
import app.serviceinfo.refresh.ThrottleCallback;
import app.web.ServiceUtils;

import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

public class ServiceInfoUpdater implements ServiceInfoFetcher.FetchCallback {

    public final Refreshable.Listener2 listener;
    public final ServiceInfoCache cache;

    public ServiceInfoUpdater(ServiceInfoCache cache, Refreshable.Listener2 listener) {
        this.cache = cache;
        this.listener = listener;
    }

    public void onUpdateFailed(String message) {
        IKLog.w("ServiceInfo", "Service info update failed.", new Object[0]);

        Refreshable.Listener2 listener = this.listener;
        if (listener != null) {
            // The listener must be a ThrottleCallback; nothing is rescheduled while conf.throttled
            // is set.
            ThrottleCallback callback = (ThrottleCallback) listener;
            long now = System.currentTimeMillis();
            long starTime = callback.state.startTime;
            ServiceRefresher.State conf = callback.state;
            if (!conf.throttled) {
                long delta = now - starTime;
                // Example: a startTime 150 s ago gives delta 150000, above 120000, so message 2
                // runs in 20 s; a startTime 60 s ago gives message 0 in 3 s.
                if (delta > 120000) {
                    long intervalMsLowerBound = 20000L;
                    // Clearing the handler first leaves only the new delayed message pending.
                    conf.handler.removeCallbacksAndMessages(null);
                    conf.handler.sendEmptyMessageDelayed(2, intervalMsLowerBound);
                    if (conf.intervalMs != intervalMsLowerBound) {
                        conf.intervalMs = intervalMsLowerBound;
                        IKLog.i("ServiceInfo", String.format("当前Service更新频率 = %s s", intervalMsLowerBound / 1000), new Object[0]);
                    }
                } else {
                    long intervalMsLowerBound = 3000L;
                    conf.handler.removeCallbacksAndMessages(null);
                    conf.handler.sendEmptyMessageDelayed(0, intervalMsLowerBound);
                    if (conf.intervalMs != intervalMsLowerBound) {
                        conf.intervalMs = intervalMsLowerBound;
                        IKLog.i("ServiceInfo", String.format("当前Service更新频率 = %s s", intervalMsLowerBound / 1000), new Object[0]);
                    }
                }
            }
        }
    }

    public void onUpdateSuccess(ServiceInfoModel model, boolean fromCache) {
        // fromCache false is the md5-matched case, and nothing is written.
        if (!fromCache) {
            IKLog.i("ServiceInfo", "Service info update successfully, no new data.", new Object[0]);
            Refreshable.Listener2 listener = this.listener;
            if (listener != null) {
                ThrottleCallback callback = (ThrottleCallback) listener;
                callback.throttle();
            }
            return;
        }
        final String payload = model.toJson();
        ServiceUtils.checkPreCondition(!TextUtils.isEmpty(payload), "Empty service info data from server");
        // kvCache is updated before the disk flush, so lookups see the new URLs even if the flush
        // then fails.
        cache.updateKvCache(model);
        cache.flushToDisk(model);
        // ServiceInfoMatcher reloads the model from the store and compares its JSON with payload.
        ServiceUtils.requirePostCondition(new ServiceInfoMatcher(this, payload), "Empty service info data from server");
        IKLog.i("ServiceInfo", "Service info update successfully! current k-v size is " + cache.kvCache.size(), new Object[0]);
        Refreshable.Listener2 listener = this.listener;
        if (listener != null) {
            ThrottleCallback callback = (ThrottleCallback) listener;
            callback.throttle();
        }
    }
}
