package com.vincent.loveselected.loveverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.monitor.core.ForegroundListener;
import app.network.quality.track.NetworkQualityTracker;
import app.serviceinfo.ServiceInfoManager;

import com.galleza.common.apm.apmcore.managers.AppLifecycleManager;
import com.pridalin.lovetigresse.verse.components.NetComponent;
import com.quavatro.ingkee.TestCollector;
import com.quavatro.ingkee.tracker.Trackers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The network quality log and the APM's process lifecycle hookup, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkQualityAndLifecycleTest {

    /** Each call of the app's client is logged; 30 logs go out as one moni_network event; /log/upload calls are left out. */
    @Test
    public void thirtyCallsOfTheAppsClientGoOutAsOneMoniNetworkEvent() throws Exception {
        // the tracker's upload url at the local collector, and tracking on as ComponentRegistry.start turns it
        ServiceInfoManager.getInstance().loader.cache.kvCache.put("CLIENT_LOG_UPLOAD", TestCollector.url("/log/upload"));
        Trackers.getInstance().setEnable(true);
        NetworkQualityTracker.INSTANCE.logs.clear();
        MockWebServer server = new MockWebServer();
        for (int i = 0; i <= 30; i++) {
            server.enqueue(new MockResponse().setBody("ok"));
            NetComponent.okHttpClient.newCall(new Request.Builder().url(server.url(i == 0 ? "/log/upload" : "/fj5")).build()).execute().close();
        }

        JSONObject event = TestCollector.event(TestCollector.await("kisses_moni_network", "/fj5"), "kisses_moni_network");
        JSONArray logs = new JSONArray(event.getJSONObject("md_einfo").getString("net_infos"));
        assertEquals(30, logs.length());
        for (int i = 0; i < logs.length(); i++) {
            assertNotEquals("/log/upload", logs.getJSONObject(i).getString("reqPath"));
        }
        JSONObject log = logs.getJSONObject(logs.length() - 1);
        assertEquals(Arrays.asList("/fj5", "GET", "200", "127.0.0.1"),
                Arrays.asList(log.getString("reqPath"), log.getString("reqMethod"), log.getString("respCode"), log.getString("ip")));
    }

    /** The task ApmInitializer posts hooks the APM's lifecycle manager to the process lifecycle, whose start and stop reach its listeners. */
    @Test
    public void theProcessLifecycleReachesTheApmsForegroundListeners() {
        shadowOf(Looper.getMainLooper()).idle();
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        List<String> seen = new ArrayList<>();
        ForegroundListener listener = new ForegroundListener() {
            @Override public void onBackground() { seen.add("background"); }
            @Override public void onForeground() { seen.add("foreground"); }
        };
        AppLifecycleManager.INSTANCE.getAppStateObservers().add(listener);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        AppLifecycleManager.INSTANCE.getAppStateObservers().remove(listener);
        assertEquals(Arrays.asList("foreground", "background"), seen);
    }
}
