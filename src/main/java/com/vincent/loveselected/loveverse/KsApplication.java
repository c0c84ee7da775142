/*
 * Starts the application process. attachBaseContext records the start time, and onCreate publishes
 * the app to ServiceUtils, initializes MMKV, sets the environment flags, calls onAppCreate on each
 * registered component and adds a foreground observer. It then builds a DomainConfig and a
 * BrilaDorImpl, fills that impl's domain map from the MMKV cache when the stored checksum matches,
 * and starts the component registry only when domains are known. The order matters: MMKV is
 * initialized before the domain store reads from it, and BrilaDor.okHttpClient is assigned before
 * the impl is built.
 */
package com.vincent.loveselected.loveverse;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;

import com.galleza.common.apm.apmcore.baseplugins.startup.StartupHook;
import com.galleza.common.brilador.DomainStore;
import com.galleza.common.brilador.BrilaDor;
import com.galleza.common.brilador.RootUpdateListener;
import com.galleza.common.brilador.BrilaDorImpl;
import com.quavatro.ingkee.logger.IKLog;
import com.tencent.mmkv.MMKV;
import com.pridalin.lovetigresse.verse.manager.KsAtomManager;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.analytics.ComponentLifecycle;
import app.analytics.ComponentRegistry;
import app.net.EnvFlags;
import app.brilador.DomainConfig;
import app.web.ServiceUtils;

import okhttp3.OkHttpClient;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public class KsApplication extends Application {

    public boolean hasStartedBefore;

    @Override
    public void attachBaseContext(Context context) {
        // compareAndSet(null, ...) keeps only the first recorded uptime, so a repeated call does
        // not overwrite it.
        StartupHook.INSTANCE.getApplicationStartUptime().compareAndSet(null, SystemClock.uptimeMillis());
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the component loop and the domain setup that follow.
        ServiceUtils.appContext = this;
        ServiceUtils.application = this;

        // init MMKV
        MMKV.initialize(this);

        EnvFlags.production = true;
        EnvFlags.beta = false;

        // Components are called in the order ComponentRegistry.components yields them, each after
        // the flags above are set.
        for (ComponentLifecycle component : ComponentRegistry.components) {
            component.onAppCreate(this);
        }

        registerLifecycleObserver();

        // init domain
        String cv = KsAtomManager.getInstance().getCv();
        // The system properties point the domain refresh elsewhere, e.g. at a local server.
        String[] hosts = System.getProperty("app.domain.hosts", "images.example").split(",");
        // Each property is a comma-separated list, so "a,b" gives two entries.
        String[] ips = System.getProperty("app.domain.ips", "203.0.113.10,203.0.113.11").split(",");
        DomainConfig config = new DomainConfig(cv, "kisses", hosts, "kisses", false, ips, "/api/cfg/dy");
        // The shared client is assigned before the new BrilaDorImpl is built.
        OkHttpClient okHttpClient = BrilaDor.defaultOkHttpClient.getValue();
        BrilaDor.okHttpClient = okHttpClient;

        // release the socket receiver of a previous instance when the message center is present
        // (none here: the socket receiver needs the long-connection SDK, which the app does not have)
        RootUpdateListener listeners = BrilaDor.rootUpdateListeners.getValue();
        BrilaDorImpl impl = new BrilaDorImpl(this, config, listeners);
        BrilaDor.impl.set(impl);

        // load cached domains, trusting them only when their checksum matches
        DomainStore store = impl.getDomainStore();
        // A missing cache reads as an empty string, fails the blank check and leaves the map
        // empty.
        String json = store.getMmkv().getString("domains_json_key", "");
        Map map;
        if (json != null && !StringsKt.isBlank(json)) {
            String savedMd5 = store.getMmkv().getString("domains_md5_key", "");
            // On a checksum mismatch both keys are removed and applied, so the same cache is not
            // read again on a later start.
            if (Objects.equals(store.md5(json), savedMd5)) {
                map = new LinkedHashMap<>();
                try {
                    JSONObject object = new JSONObject(json);
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Null or empty keys are skipped, and each value is taken as a string via
                        // optString.
                        if (key != null && key.length() != 0) {
                            String value = object.optString(key);
                            if (value == null) {
                                value = "";
                            }
                            map.put(key, value);
                        }
                    }
                } catch (Throwable e) {
                    // Entries put before the throw stay in map and are still used.
                    IKLog.e("BrilaDor", "Parse domains fail: " + json, new Object[]{e});
                }
            } else {
                store.getMmkv().remove("domains_json_key");
                store.getMmkv().remove("domains_md5_key");
                store.getMmkv().apply();
                map = Collections.emptyMap();
            }
        } else {
            map = Collections.emptyMap();
        }
        // putAll adds to any domains the impl already holds and overwrites keys that are the same.
        impl.getDomains().putAll(map);
        if (map == null || map.isEmpty()) {
            IKLog.d("BrilaDor", "Get domain from cache fail.", new Object[0]);
        } else {
            IKLog.d("BrilaDor", "Get domain from cache success.", new Object[0]);
        }
        // With no cached domains, the registry is not started here.
        if (BrilaDor.hasDomains()) {
            ComponentRegistry.instance.start(this);
        }
    }

    private void registerLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppForegroundObserver(this));
    }
}
