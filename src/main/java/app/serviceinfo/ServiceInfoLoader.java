/*
 * Builds the service-info stack for one base URL and starts its refresh loop. init derives the
 * info endpoint from baseUrl and creates the store, fetcher and cache. It then fills kvCache from
 * disk and links the new loader with its ServiceRefresher.State.
 */
package app.serviceinfo;

import android.text.TextUtils;

import app.serviceinfo.refresh.Refreshable;
import app.serviceinfo.refresh.ServiceRefresher;
import app.web.ServiceUtils;

import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import java.util.Collection;

public class ServiceInfoLoader implements Refreshable {
    public final ServiceInfoCache cache;
    public ServiceRefresher listener;

    public ServiceInfoLoader(ServiceInfoCache cache) {
        this.cache = cache;
    }

    public static ServiceInfoLoader init(String baseUrl, ServiceRefresher listener) {
        ServiceUtils.checkPreCondition(ServiceUtils.isHostOnlyUrl(baseUrl), "Got a invalid config.");
        ServiceInfoStore store = new ServiceInfoStore(baseUrl);
        // Adds exactly one slash: "host" and "host/" both become
        // "host/api/v2/base/serviceinfo/info".
        String serviceInfoUrl = baseUrl.endsWith("/") ? baseUrl + "api/v2/base/serviceinfo/info" : baseUrl + "/" + "api/v2/base/serviceinfo/info";
        ServiceInfoFetcher fetcher = new ServiceInfoFetcher(serviceInfoUrl);
        ServiceInfoCache cache = new ServiceInfoCache(store, fetcher, baseUrl);
        ServiceInfoModel model = cache.store.loadServiceInfo();
        // Servers saved as earlier diffs are loaded first, so that updateKvCache, run after them,
        // overrides any key the stored model also lists.
        Collection<ServerModel> servers = cache.store.loadServers();
        ServiceUtils.checkPostCondition(model != null, "Can't get service info model from storage.");
        if (servers != null) {
            for (ServerModel item : servers) {
                if (item == null) {
                    continue;
                }
                String key = item.key;
                String value = item.url;
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value))
                    continue;
                cache.kvCache.put(key, value);
            }
        }
        // If the model was null, updateKvCache returns without changes and only the disk servers
        // remain.
        cache.updateKvCache(model);
        ServiceUtils.checkPostCondition(cache.kvCache.size() != 0, "updateKVCache failed! no data exits!");
        ServiceInfoLoader manager = new ServiceInfoLoader(cache);
        if (manager.listener != null) {
            ServiceRefresher.State state = (ServiceRefresher.State) manager.listener;
            state.handler.removeCallbacksAndMessages(null);
            state.listener = null;
        }
        if (listener == null) {
            listener = new ServiceRefresher.State();
        }
        manager.listener = listener;
        // The listener must be a ServiceRefresher.State. Pending messages on its handler are
        // removed before message 1 is queued, so only this start request is waiting.
        ServiceRefresher.State state = (ServiceRefresher.State) listener;
        state.listener = manager;
        state.handler.removeCallbacksAndMessages(null);
        state.handler.sendEmptyMessage(1);
        return manager;
    }
}
