/*
 * Process-wide singleton that holds the app Context, the loader built by initialize and the debug
 * flag that other service-info classes read. getUrl resolves a key through the loader's kvCache
 * and joins the stored value to baseUrl with formatUrl.
 */
package app.serviceinfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import app.serviceinfo.refresh.ServiceRefresher;
import app.web.ServiceUtils;

/**
 * Service info manager
 */
public class ServiceInfoManager {
    /**
     * The static instance holds a Context, which Android lint flags; the annotation silences that
     * warning.
     */
    @SuppressLint("StaticFieldLeak")
    public static final ServiceInfoManager INSTANCE = new ServiceInfoManager();
    public boolean debug;
    public Context context;
    public ServiceInfoLoader loader;
    public String token;

    public static ServiceInfoManager getInstance() {
        return INSTANCE;
    }

    /** Loads the url registry of baseUrl (host only) and starts its refresh loop; a null refresher gets a new State. */
    public void initialize(Context context, String baseUrl, ServiceRefresher refresher) {
        this.context = context;
        // context is set before init runs, so if init throws, getUrl passes its context check yet
        // finds no loader and returns an empty string.
        this.loader = ServiceInfoLoader.init(baseUrl, refresher);
    }

    /** True makes a failed pre/post-condition check throw (ServiceUtils) instead of logging it. */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getUrl(String key) {
        ServiceInfoManager manager = this;

        ServiceUtils.checkPreCondition(manager.context != null, "Need to initialize service info manager first.");
        ServiceUtils.checkPreCondition(!TextUtils.isEmpty(key), "key is empty!");
        ServiceInfoLoader loader = manager.loader;
        if (loader == null) {
            return "";
        }

        ServiceInfoCache cache = loader.cache;

        // An unknown key gives null, which formatUrl turns into an empty string after the check
        // below reports it.
        String originValue = cache.kvCache.get(key);
        ServiceUtils.checkPostCondition(!TextUtils.isEmpty(originValue), " Find an empty url !!!!!!  ---->>  key: " + key);
        return cache.formatUrl(originValue);
    }

    public Context getContext() {
        ServiceInfoManager manager = this;

        ServiceUtils.checkPreCondition(manager.context != null, "Need to initialize service info manager first.");
        return manager.context;
    }
}
