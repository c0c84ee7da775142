/*
 * Robolectric tests of device-id polling and install attribution. The first test clears atom_sp
 * and the atom's init state, runs AtomComponent's app create while Main.setIds has ids ready, and
 * waits for those ids to reach the preferences, the model and the listeners. The second runs one
 * SmidTask by hand through offline, proxy and VPN states, checking when an id is stored and when
 * the timer is cancelled. The third sends conversion data through the listener the AppsFlyer
 * instance holds, with a MockWebServer as the App domain, then checks the customer user id after
 * login and after logout.
 */
package com.vincent.loveselected.loveverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import app.analytics.AtomComponent;
import app.analytics.ComponentLifecycle;
import app.analytics.ComponentRegistry;
import app.atom.id.SmidTask;

import cn.shuzilm.core.Main;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.galleza.common.brilador.BrilaDor;
import com.pridalin.lovetigresse.common.UserManager;
import com.quavatro.ingkee.atom.AtomManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The device ids' polling and the install attribution with AppsFlyer's customer user id, as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdAndAttributionTest {
    /**
     * This is the Robolectric application of the current test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** With no id cached, AtomComponent's timers store the ids the device-id SDK hands out in atom_sp and the atom, and tell the listeners. */
    @Test
    public void theTimersStoreTheIdsTheSdkHandsOut() throws Exception {
        AtomManager atom = AtomManager.instance;
        List<String> heard = new CopyOnWriteArrayList<>();
        // Both id callbacks add to one thread-safe list, which the test polls while the timers
        // run.
        atom.listeners.add(new AtomManager.AtomCallback() {
            @Override public void onSmidAcquired(String smid) { heard.add(smid); }
            @Override public void onOaidAcquired(String oaid) { heard.add(oaid); }
            @Override public void onUidUpdated(String uid) { }
        });
        // Main.setIds sets the ids handed out. It is reset to null after the wait so later tests
        // get none.
        Main.setIds("smid-7", "oaid-7");
        // a start with nothing cached (an earlier start in this JVM may have set the atom up or stored ids)
        SharedPreferences prefs = app.getSharedPreferences("atom_sp", 0);
        prefs.edit().clear().commit();
        // Clearing the context and the initialized flag lets onAppCreate set up the shared atom
        // again.
        atom.context = null;
        atom.initialized = false;
        new AtomComponent().onAppCreate(app);

        // Waits up to 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && !heard.containsAll(Arrays.asList("smid-7", "oaid-7")); i++) { // the listeners are told last
            Thread.sleep(50);
        }
        Main.setIds(null, null);
        assertTrue(heard.toString(), heard.containsAll(Arrays.asList("smid-7", "oaid-7")));
        // The ids must be stored under smid and oaid in atom_sp, with the empty string as the
        // not-found default.
        assertEquals(Arrays.asList("smid-7", "oaid-7"), Arrays.asList(prefs.getString("smid", ""), prefs.getString("oaid", "")));
        assertEquals(Arrays.asList("smid-7", "oaid-7"), Arrays.asList(atom.model.smid, atom.model.oaid));
    }

    /** From the third try a run asks nothing offline, behind a system proxy or on a VPN; the run after an id is stored stops the timer. */
    @Test
    public void fromTheThirdTryNoSmidIsAskedOfflineBehindAProxyOrOnAVpn() {
        // A new AtomManager with its own preferences file, so no stored smid interferes.
        AtomManager atom = new AtomManager();
        atom.preferences = app.getSharedPreferences("smid_test", 0);
        Timer timer = new Timer();
        SmidTask task = new SmidTask(atom, app, "GF10000", timer);
        // Two runs before any id is set use up the first two tries.
        task.run();
        task.run();
        Main.setIds("smid-8", null);
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // With no active network, the third run is offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        task.run();
        shadowOf(manager).setActiveNetworkInfo(network);
        // A system https proxy is set for the fourth run only.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "8888");
        task.run();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        // A VPN transport is set for the fifth run. The empty smid below shows that none of the
        // three runs asked.
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        task.run();
        assertEquals("", atom.preferences.getString("smid", ""));

        // With plain capabilities, the sixth run asks and stores smid-8.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        task.run();
        Main.setIds(null, null);
        assertEquals("smid-8", atom.preferences.getString("smid", ""));
        // The run after the store cancels the timer, and a cancelled java.util.Timer throws
        // IllegalStateException on schedule.
        task.run();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override public void run() { }
        }, 0));
    }

    /** First-launch conversion data go as AFReportReqBody JSON to {App}/v1/af/install/attribution; login and logout set the customer user id. */
    @Test
    public void firstLaunchAttributionIsPostedAndLoginSetsTheCustomerUserId() throws Exception {
        MockWebServer server = new MockWebServer();
        // The App domain points at the mock server before the components start.
        BrilaDor.impl.get().getDomains().put("App", "http://127.0.0.1:" + server.getPort());
        ComponentRegistry.instance.start(app); // the domains are in: the app is ready (a login before this fails in AutoTrackComponent)
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        AppsFlyerConversionListener listener = null;
        // The conversion listener is found by reflection as a public field of that type on the
        // AppsFlyer instance. If several match, the last one is kept.
        for (Field field : appsFlyer.getClass().getFields()) {
            if (field.getType() == AppsFlyerConversionListener.class) {
                listener = (AppsFlyerConversionListener) field.get(appsFlyer);
            }
        }
        // The data are marked first launch. Fields absent from this map are expected as an empty
        // campaign and uid_af 0.
        Map<String, Object> data = new HashMap<>();
        data.put("is_first_launch", true);
        data.put("af_status", "Non-organic");
        data.put("af_adset", "set-1");
        listener.onConversionDataSuccess(data);

        // Waits up to 5 s. If no request arrives, this returns null and the next line fails.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /v1/af/install/attribution", request.getMethod() + " " + request.getRequestUrl().encodedPath());
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        // af_adset is posted as ad_set.
        assertEquals(Arrays.asList("Non-organic", "set-1", "", 0), Arrays.asList(body.get("af_status"), body.get("ad_set"), body.get("campaign"), body.get("uid_af")));

        // A session for uid 42 is set before each component's onLogin runs.
        UserManager.getUserInfo().updateSession(42, "s-42");
        for (ComponentLifecycle component : ComponentRegistry.components) {
            component.onLogin(42);
        }
        // Login sets the customer user id to the uid.
        assertEquals("42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        // After logout the customer user id must become this smid.
        AtomManager.instance.model.smid = "smid-9";
        ComponentRegistry.instance.logout();
        assertEquals("smid-9", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }
}
