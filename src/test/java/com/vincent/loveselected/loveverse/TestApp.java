package com.vincent.loveselected.loveverse;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.analytics.ComponentRegistry;
import app.domain.DomainFlags;
import app.device.info.DnsIpReporter;
import app.net.AnalyticsBridge;
import app.prefs.PreferenceStores;
import app.web.ServiceUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.galleza.common.brilador.BrilaDor;
import com.galleza.common.brilador.DomainStore;
import com.pridalin.lovetigresse.common.UserManager;
import com.pridalin.lovetigresse.verse.GamesActivity;
import com.pridalin.lovetigresse.verse.components.NetComponent;
import com.pridalin.lovetigresse.verse.links.LinksInfo;
import com.quavatro.ingkee.TestCollector;
import com.quavatro.ingkee.tracker.Trackers;
import com.tencent.mmkv.MMKV;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The app as the tests start it, each start as a new process: its settings point the service info (and so the
 * tracker) at TestCollector's server and the domain refresh at a local https server, whose certificate the
 * device trusts and which names TestCollector's server as the App domain. The device has Play services; the
 * outside SDKs stay off the network.
 * Tests that start it use the sandbox named by OWN, so that the once-per-process state of the app and its
 * libraries is not shared with other tests; the app's own is reset at each start here.
 */
public class TestApp extends KsApplication {
    public static final String OWN = "com.vincent.loveselected.loveverse";
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
    public static final MockWebServer domains = new MockWebServer();
    public static final String APP = "http://127.0.0.1:" + TestCollector.server.getPort();
    /** The service info a previous run cached for that host (no asset ships for it): TestCollector's paths. */
    private static final String SERVICE_INFO = "{\"dm_error\":0,\"data\":{\"md5\":\"m\",\"server\":["
            + "{\"key\":\"SERVICE_INFO_V2\",\"url\":\"/api/v2/base/serviceinfo/info\"},{\"key\":\"CLIENT_LOG_UPLOAD\",\"url\":\"/track\"},"
            + "{\"key\":\"LOG_BIGDATA_AUTO_UPLOAD_EVENT\",\"url\":\"/autotrack\"},{\"key\":\"UPLOAD_TOKEN\",\"url\":\"/token\"},"
            + "{\"key\":\"LOG_COLLECTION_STATUS_QUERY\",\"url\":\"/status\"},{\"key\":\"LOG_COLLECTION_RESULT_UPDATE\",\"url\":\"/result\"}]}}";

    static {
        domains.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        domains.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String json = "{\"store_enable\":true,\"App\":\"" + APP + "\"}";
                return new MockResponse().setBody(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
            }
        });
    }

    /** What an earlier run left in the domain store; nothing here. */
    protected void cacheDomains(DomainStore store) {
    }

    /** A start after a run that cached the App domain. */
    public static class Returning extends TestApp {
        @Override
        protected void cacheDomains(DomainStore store) {
            store.saveDomains(Map.of("App", APP));
        }
    }

    @Override
    public void onCreate() {
        // Set at each start: the properties are the JVM's, which other sandboxes' starts set too.
        System.setProperty("app.api.host", APP);
        System.setProperty("apm.host", APP);
        System.setProperty("app.domain.hosts", "127.0.0.1:" + domains.getPort());
        System.setProperty("app.domain.ips", "127.0.0.1:" + domains.getPort());
        ServiceUtils.appContext = this;
        ComponentRegistry.initialized.set(false);
        ComponentRegistry.ready = false;
        DomainFlags.initialized = false;
        AnalyticsBridge.atomParams.clear();
        UserManager.getUserInfo().updateSession(0, "");
        BrilaDor.updateListeners.clear();
        NetComponent.Companion.getExtraInfo().removeObserver(DnsIpReporter.INSTANCE);
        PreferenceStores.prefsSupplier.get().edit().clear().commit();
        UnityPlayer.sentMessages.clear();
        TestCollector.requests.clear();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(getPackageManager()).installPackage(gms);
        FacebookSdk.setExecutor(r -> { });
        AppsFlyerLib.getInstance().stop(true, this);
        getSharedPreferences("service_info_cache_127_0_0_1", 0).edit().putString("service_info_cache_127_0_0_1", SERVICE_INFO).commit();
        MMKV.initialize(this);
        cacheDomains(new DomainStore(this, false));
        super.onCreate();
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(CERT.certificate()).build();
        BrilaDor.okHttpClient = BrilaDor.okHttpClient.newBuilder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
    }

    /** The launcher screen as Android opens it once the process has started (its content providers first). */
    public static ActivityController<GamesActivity> launch(Intent intent) throws Exception {
        AppHost.createProviders();
        return Robolectric.buildActivity(GamesActivity.class, intent).setup();
    }

    /** What the engine builds for a command. */
    public static LinksInfo link(String method, String params) throws Exception {
        return new LinksInfo.Builder().parse(new JSONObject().put("modelName", "SdkCall").put("methodName", method).put("methodParams", params).toString());
    }

    public static void call(GamesActivity activity, String method, String params) throws Exception {
        activity.onVoidCall(link(method, params));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static long sent(String... parts) {
        return UnityPlayer.sentMessages.stream().filter(m -> Arrays.stream(parts).allMatch(m::contains)).count();
    }

    /** Waits up to 5 s for an upload holding every part, flushing the events kept for a batch meanwhile. */
    public static String awaitTracked(String... parts) {
        for (int i = 0; TestCollector.find(parts) == null; i++, TestCollector.sleep(200)) {
            if (i == 25) fail("not tracked: " + String.join(", ", parts));
            Trackers.getInstance().setEnable(true);
        }
        return TestCollector.find(parts);
    }

    /** Waits up to 5 s, running the main looper meanwhile, until the condition holds. */
    public static void until(BooleanSupplier condition, String what) {
        for (int i = 0; !condition.getAsBoolean(); i++, TestCollector.sleep(20)) {
            if (i == 250) fail(what + " in " + UnityPlayer.sentMessages);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the engine was sent n messages holding every part; gives the data of the last. */
    public static String awaitSent(long n, String... parts) throws Exception {
        until(() -> sent(parts) >= n, "not sent to the engine: " + String.join(", ", parts));
        String line = UnityPlayer.sentMessages.stream().filter(m -> Arrays.stream(parts).allMatch(m::contains)).reduce((a, b) -> b).get();
        return new JSONObject(line.substring(line.indexOf('{'))).getString("data");
    }
}
