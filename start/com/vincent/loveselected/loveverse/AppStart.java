package com.vincent.loveselected.loveverse;

import android.content.Intent;

import app.backend.Backend;
import app.serviceinfo.ServiceInfoManager;

import com.galleza.common.brilador.BrilaDor;
import com.pridalin.lovetigresse.verse.GamesActivity;
import com.pridalin.lovetigresse.verse.links.IUnityLinks;
import com.pridalin.lovetigresse.verse.links.LinksInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the app as Android would (its application, its providers, then the launcher screen) with
 * its backend stand-in on 127.0.0.1, plays the engine by delivering the link commands of the JSON file that
 * {@code start.commands} names (start/commands.json by default), and runs the main looper (and the app's background work and timers) for
 * {@code start.seconds} (10 by default). The engine player stand-in prints what the app sends to the engine,
 * the backend what the app sends to it.
 * <p>
 * The file holds an array of LinksInfo ({"modelName","methodName","needCallMethodParams","methodParams"}), each
 * delivered to IUnityLinks.onVoidCall, or to onReturnStringCall (its answer printed) when it has
 * {@code "call": "onReturnStringCall"}.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the backend serves with (its setup fails under Conscrypt)
public class AppStart {
    /** The settings that point the app at the backend, read when the app starts. */
    private static final String[] SETTINGS = {"app.domain.hosts", "app.domain.ips", "app.api.host", "apm.host", "brilador.alert.webhook"};
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new Backend();
        String[] values = {backend.tlsHost(), backend.tlsHost(), backend.url(), backend.url(), backend.url() + "/alert"};
        for (int i = 0; i < SETTINGS.length; i++) System.setProperty(SETTINGS[i], values[i]);
    }

    @AfterClass
    public static void stopBackend() {
        for (String setting : SETTINGS) System.clearProperty(setting);
        backend.stop();
    }

    @Test
    public void start() throws Exception {
        start(System.getProperty("start.commands", "start/commands.json"), Integer.getInteger("start.seconds", 10));
    }

    protected void start(String commands, int seconds) throws Exception {
        AppHost.createProviders();
        // The service info that the app bundles (an asset named by host) is for its real host only: for this one it
        // fetches it before the screen that needs it starts.
        for (int i = 0; i < 100 && ServiceInfoManager.getInstance().loader.cache.kvCache.isEmpty(); i++) run(50);
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        backend.tls(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext());
        // The device trusts the backend's certificate as it would the real one's.
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        BrilaDor.okHttpClient = BrilaDor.okHttpClient.newBuilder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), GamesActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IUnityLinks engineLink = Robolectric.buildActivity(GamesActivity.class, launch).setup().get();
        run(1000);
        JSONArray items = new JSONArray(Files.readString(Path.of(commands)));
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            LinksInfo info = new LinksInfo.Builder().parse(item.toString());
            if ("onReturnStringCall".equals(item.optString("call"))) {
                System.out.println("Engine onReturnStringCall " + info.getMethodName() + " -> " + engineLink.onReturnStringCall(info));
            } else {
                System.out.println("Engine onVoidCall " + info.getMethodName());
                engineLink.onVoidCall(info);
            }
            run(300);
        }
        run(seconds * 1000L);
    }

    /** Runs the main looper for about this long, its clock keeping pace with the background threads. */
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
