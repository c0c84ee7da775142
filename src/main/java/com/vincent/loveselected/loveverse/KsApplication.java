package com.vincent.loveselected.loveverse;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.galleza.common.apm.apmcore.baseplugins.startup.StartupHook;
import com.galleza.common.brilador.DomainStore;
import com.galleza.common.brilador.BrilaDor;
import com.galleza.common.brilador.BrilaDor$rootUpdateListeners$2$a;
import com.galleza.common.brilador.BrilaDorImpl;
import com.galleza.common.brilador.SocketReceiver;
import com.quavatro.ingkee.logger.IKLog;
import com.tencent.mmkv.MMKV;
import com.pridalin.lovetigresse.verse.manager.KsAtomManager;

import e.p.v;

import app.analytics.ComponentLifecycle;
import app.analytics.ComponentRegistry;
import app.net.EnvFlags;
import app.brilador.DomainConfig;
import app.web.ServiceUtils;

import okhttp3.OkHttpClient;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.collections.EmptyMap;

import org.json.JSONObject;

public final class KsApplication extends Application {

    public boolean hasStartedBefore;

    /**
     * compareAndSet from null keeps only the first recorded uptime, and it runs before super so
     * the attach step is included.
     */
    @Override
    public void attachBaseContext(Context context) {
        ((AtomicReference) StartupHook.applicationStartUptime.getValue()).compareAndSet(null, SystemClock.uptimeMillis());
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate so everything below can reach the application through
        // ServiceUtils.
        ServiceUtils.appContext = this;
        ServiceUtils.application = this;

        // init MMKV
        MMKV.initialize(this);

        // Assigned before the component loop, so each component's onCreate already sees these
        // flags.
        EnvFlags.production = true;
        EnvFlags.beta = false;

        for (ComponentLifecycle component : ComponentRegistry.components) {
            component.onCreate(this);
        }

        registerLifecycleObserver();

        // init domain
        String cv = KsAtomManager.getInstance().getCv();
        String[] hosts = {"images.example"};
        String[] ips = {"203.0.113.10", "203.0.113.11"};
        DomainConfig config = new DomainConfig(cv, "kisses", hosts, "kisses", false, ips, "/api/cfg/dy");
        // The shared client is assigned before the new BrilaDorImpl is built.
        OkHttpClient okHttpClient = (OkHttpClient) BrilaDor.defaultOkHttpClient.getValue();
        BrilaDor.okHttpClient = okHttpClient;

        // release the socket receiver of a previous instance when the message center is present
        BrilaDorImpl previous = BrilaDor.currentImpl.get();
        if (previous != null) {
            boolean hasMsgCenter;
            try {
                // Probed by class name. Any Throwable, including linkage errors, counts as absent.
                Class.forName("com.wellara.conn.core.msgcenter.MsgCenter");
                hasMsgCenter = true;
            } catch (Throwable e) {
                hasMsgCenter = false;
            }
            if (hasMsgCenter) {
                ((SocketReceiver) previous.socketReceiver.getValue()).release();
            }
        }
        BrilaDor$rootUpdateListeners$2$a listeners = (BrilaDor$rootUpdateListeners$2$a) BrilaDor.rootUpdateListeners.getValue();
        BrilaDorImpl impl = new BrilaDorImpl(this, config, listeners);
        // The previous impl's receiver is released above before it is replaced here.
        BrilaDor.currentImpl.set(impl);

        // load cached domains, trusting them only when their checksum matches
        DomainStore store = impl.getDomainStore();
        String json = store.getKv().getString("domains_json_key", "");
        Map map;
        if (json != null && !i.x.a.o(json)) {
            String savedMd5 = store.getKv().getString("domains_md5_key", "");
            if (Objects.equals(store.md5(json), savedMd5)) {
                map = new LinkedHashMap<>();
                try {
                    JSONObject object = new JSONObject(json);
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Empty keys are skipped and null values become "". For example,
                        // {"a":"x","":"y"} loads as {a=x}.
                        if (key != null && key.length() != 0) {
                            String value = object.optString(key);
                            if (value == null) {
                                value = "";
                            }
                            map.put(key, value);
                        }
                    }
                } catch (Throwable e) {
                    // Entries read before the failure stay in map. That partial cache is still
                    // applied and reported as a success below.
                    IKLog.e("BrilaDor", "Parse domains fail: " + json, new Object[]{e});
                }
            } else {
                // Both keys are dropped together, so a JSON value is never left behind without its
                // checksum.
                store.getKv().remove("domains_json_key");
                store.getKv().remove("domains_md5_key");
                store.getKv().n();
                map = EmptyMap.INSTANCE;
            }
        } else {
            map = EmptyMap.INSTANCE;
        }
        // Merges into the existing domains without clearing them.
        impl.getDomains().putAll(map);
        if (map == null || map.isEmpty()) {
            IKLog.d("BrilaDor", "Get domain from cache fail.", new Object[0]);
            impl.cacheCallback.onCacheFail();
        } else {
            IKLog.d("BrilaDor", "Get domain from cache success.", new Object[0]);
            impl.cacheCallback.onCacheSuccess();
        }
        // Runs only after the cached domains have been loaded into impl.
        if (BrilaDor.isEnabled()) {
            ComponentRegistry.INSTANCE.init(this);
        }
    }

    private void registerLifecycleObserver() {
        v.u.f.a(new KsApplication$registerLifecycleObserver$1(this));
    }
}
