/*
 * Keeps the in-memory key-to-URL registry and writes new service-info models to disk.
 * updateKvCache checks every server entry of a model and merges it into kvCache. flushToDisk first
 * records in serverStore the servers the new model dropped, as found by diffServers, and then
 * writes the model itself to infoStore and reads it back to check it. formatUrl joins a stored
 * relative path to baseUrl.
 */
package app.serviceinfo;

import android.net.Uri;
import android.text.TextUtils;

import app.json.JsonUtils;
import app.web.ServiceUtils;

import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.serviceinfo.model.ServerModel;
import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceInfoCache {
    /**
     * Key-to-URL map read by ServiceInfoManager.getUrl; this class only adds or replaces entries,
     * so a key dropped by a newer model keeps its last URL.
     */
    public final ConcurrentHashMap<String, String> kvCache = new ConcurrentHashMap<>();
    public final ServiceInfoFetcher fetcher;
    public final ServiceInfoStore store;
    public final String baseUrl;

    public ServiceInfoCache(ServiceInfoStore store, ServiceInfoFetcher fetcher, String baseUrl) {
        this.store = store;
        this.fetcher = fetcher;
        this.baseUrl = baseUrl;
    }

    /**
     * 强制刷新磁盘数据
     */
    void flushToDisk(ServiceInfoModel newModel) {
        // An invalid model is logged and nothing is written, so neither the diff nor the main
        // content changes.
        if (!ServiceInfoModel.isValid(newModel)) {
            IKLog.e("ServiceInfo", String.format("%s: %s", "ServiceInfoContent", "model is invalid, can't flush to Disk"), new Object[0]);
            return;
        }
        // Locking on store keeps the old-model read, the diff write and the main write of one
        // flush from interleaving with another flush on the same store.
        synchronized (store) {
            {
                // Must be read before infoStore is overwritten below, since the diff is computed
                // against the model currently on disk.
                ServiceInfoModel oldModel = store.loadServiceInfo();
                Set<ServerModel> serverModels = diffServers(oldModel, newModel);
                ServiceInfoStore store = this.store;
                Set<ServerModel> diff = serverModels;
                boolean writeDiffSuccessful = false;
                // An empty diff leaves serverStore as it was, so servers recorded by earlier
                // flushes stay there.
                if (!diff.isEmpty()) {
                    String diffJson;
                    if (!diff.isEmpty() && !TextUtils.isEmpty(diffJson = JsonUtils.toJson(new HashSet<>(diff)))) {
                        store.serverStore.set(diffJson);
                        writeDiffSuccessful = true;
                    }
                    ServiceUtils.checkPostCondition(writeDiffSuccessful, "flush to disk failed! writeDiffSuccessful = false");
                }
            }
            {
                boolean writeMainSuccessful = false;
                ServiceInfoStore store = this.store;
                boolean valid = ServiceInfoModel.isValid(newModel);
                ServiceUtils.checkPreCondition(valid, "Invalid model can't be write into main store!!");
                String content;
                if (valid && !TextUtils.isEmpty(content = newModel.toJson())) {
                    // After this write, ServiceInfoStoreMatcher re-reads infoStore and compares
                    // the raw string with content.
                    store.infoStore.set(content);
                    writeMainSuccessful = true;
                    // verify data.
                    ServiceUtils.requirePostCondition(new ServiceInfoStoreMatcher(store, content), "Write to disk error, content is modified !!! this is not same with origin data!!!");
                }
                ServiceUtils.checkPostCondition(writeMainSuccessful, "flush to disk failed! writeMainSuccessful = false");
            }
        }
    }

    /**
     * 找出旧数据中存在而新数据中不存在的服务
     */
    public Set<ServerModel> diffServers(ServiceInfoModel oldModel, ServiceInfoModel newModel) {
        // oldModel may be null, and either model may lack data or servers; all of these count as
        // having no servers.
        List<ServerModel> oldServers = oldModel != null ? oldModel.data != null ? oldModel.data.servers : null : null;
        List<ServerModel> newServers = newModel.data != null ? newModel.data.servers : null;
        Set<ServerModel> diffResult = new HashSet<>();
        if (oldServers != null && !oldServers.isEmpty()) {
            // When the new model has no servers, every non-null old server is in the diff; servers
            // saved by earlier flushes are not added on this path.
            if (newServers == null || newServers.isEmpty()) {
                // oldServers not empty, newServers is empty
                for (ServerModel server : oldServers) {
                    if (server == null) {
                        continue;
                    }
                    diffResult.add(server.clone());
                }
            } else {
                // not empty
                HashSet<ServerModel> old = new HashSet<>(oldServers);
                // Servers already on disk from earlier diffs join the old set, so a server stays
                // in the diff until a new model lists it again. Example: old {A, B}, disk {C}, new
                // {B} gives {A, C}.
                Set<ServerModel> fromDisk = store.loadServers();
                if (fromDisk != null && fromDisk.size() > 0) {
                    old.addAll(fromDisk);
                }
                HashSet<ServerModel> newSnapshot = new HashSet<>(newServers);

                // HashSet membership uses ServerModel's equals and hashCode, which decide when two
                // entries count as the same server.
                for (ServerModel item : old) {
                    if (item == null) {
                        continue;
                    }
                    if (newSnapshot.contains(item)) {
                        continue;
                    } else {
                        diffResult.add(item.clone());
                    }
                }
            }
        }
        // Empty whenever the old model has no servers, whatever is on disk.
        return diffResult;
    }

    /**
     * 缓存内存中的准备使用的key-value 对服务数据进行一次检测。K和K之间不能有重复的。
     */
    public final void updateKvCache(ServiceInfoModel model) {
        if (model == null) {
            return;
        }
        if (!ServiceInfoModel.isValid(model)) {
            ServiceUtils.logError("ServiceInfoContent", "model is invalid, can't update K-V Cache incrementally");
            return;
        }
        // Entries are gathered here and merged into kvCache by one putAll at the end, so a debug
        // AssertionError thrown partway leaves kvCache unchanged.
        Map<String, String> snapshot = new HashMap<>();
        List<ServerModel> servers = model.data != null ? model.data.servers : null;
        if (servers != null && servers.size() != 0) {
            for (ServerModel server : servers) {
                if (server == null) {
                    continue;
                }
                // Keys and URLs are trimmed, and a null becomes empty and so counts as broken.
                String key = server.key == null ? "" : server.key.trim();
                String value = server.url == null ? "" : server.url.trim();
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                    if (ServiceInfoManager.INSTANCE.debug) {
                        throw new AssertionError("find a broken key-url: " + key + " - " + value);
                    } else {
                        ServiceUtils.logError("INVARIANT ERROR", "find a broken key-url: " + key + " - " + value);
                        continue;
                    }
                }
                {
                    String formatUrl = "";
                    try {
                        // Only reports a URL whose host or path cannot be read; the entry is still
                        // stored below either way.
                        formatUrl = formatUrl(value);
                        Uri uri = Uri.parse(formatUrl);
                        String host = uri.getHost();
                        String path = uri.getPath();
                        ServiceUtils.checkPostCondition(host != null && path != null, "");
                    } catch (Throwable e) {
                        ServiceUtils.checkPostCondition(false, "find a invalid format url: originValue -> " + value + "  formatUrl -> " + formatUrl);
                    }
                }
                boolean debug = ServiceInfoManager.INSTANCE.debug;
                // old is true when the key has not appeared earlier in this model.
                boolean old = !snapshot.containsKey(key);
                // A repeated key throws in debug mode. Otherwise it is logged and the later value
                // wins at put: k->"a" then k->"b" leaves k mapped to "b".
                if (!debug) {
                    if (!old) {
                        ServiceUtils.logError("INVARIANT ERROR", "Find a repetitive key! \t last K-V: " + key + "->" + snapshot.get(key) + "\tconflict K-V: " + key + "->" + value);
                    }
                } else {
                    if (!old) {
                        throw new AssertionError("Find a repetitive key! \t last K-V: " + key + "->" + snapshot.get(key) + "\tconflict K-V: " + key + "->" + value);
                    }
                }
                snapshot.put(key, value);
            }
        }
        kvCache.putAll(snapshot);
    }

    /**
     * A value starting with "http" passes through unchanged, and so does any value when baseUrl is
     * empty; a null value becomes empty.
     */
    public final String formatUrl(String value) {
        String baseUrl = this.baseUrl;
        String v = value;
        if (!TextUtils.isEmpty(v) && !v.startsWith("http")) {
            if (!TextUtils.isEmpty(baseUrl)) {
                boolean baseEndWith = baseUrl.endsWith("/");
                boolean valueStartWith = v.startsWith("/");
                // The slash flags are taken before v changes, so exactly one of the three joins
                // runs and the seam gets one slash. Example: base "host/" with "/api" gives
                // "host/api", and base "host" with "api" also gives "host/api".
                if (baseEndWith && !valueStartWith || !baseEndWith && valueStartWith) {
                    v = baseUrl + v;
                }
                if (!baseEndWith && !valueStartWith) {
                    v = baseUrl + "/" + v;
                }
                if (baseEndWith && valueStartWith) {
                    v = baseUrl.substring(0, baseUrl.length() - 1) + v;
                }
            }
        }
        if (v == null) {
            v = "";
        }
        return v;
    }
}
