/*
 * Runs RefreshDomainsTask against a local HTTPS MockWebServer and checks the three ways a refresh
 * can end. A cos response with the store enabled gives the domains directly. With the store
 * switched off, the task falls back to the SLB path. When both fail, each bad response and the
 * total failure are posted to a webhook, the total failure only the first time. setUp records the
 * name of each DomainRefreshCallback method that BrilaDor calls.
 */
package app.brilador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.galleza.common.brilador.BrilaDor;
import com.galleza.common.brilador.BrilaDorImpl;
import com.galleza.common.brilador.DomainStore;
import com.tencent.mmkv.MMKV;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The refresh forces https: the local server serves TLS with a certificate that BrilaDor's client trusts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RefreshDomainsTaskTest {
    /**
     * Resolved once. The certificate's subject alternative name and every request URL use this
     * name, so hostname verification passes.
     */
    private static final String HOST = hostName();
    private static final HeldCertificate CERT = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
    private final MockWebServer server = new MockWebServer();
    private final List<String> calls = new ArrayList<>();
    private Context context;
    private String hostPort;

    private static String hostName() {
        try {
            return InetAddress.getByName("localhost").getCanonicalHostName();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(CERT).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder().addTrustedCertificate(CERT.certificate()).build();
        // false: the server does not act as a tunnelling proxy.
        server.useHttps(serverCerts.sslSocketFactory(), false);
        server.start();
        hostPort = HOST + ":" + server.getPort();
        // BrilaDor's static client is replaced with one whose trust manager accepts only CERT.
        BrilaDor.okHttpClient = new OkHttpClient.Builder()
                .sslSocketFactory(clientCerts.sslSocketFactory(), clientCerts.trustManager()).build();
        context = RuntimeEnvironment.getApplication();
        MMKV.initialize(context);
        MMKV.mmkvWithID("dynamic_domain_mmkv_id").clearAll();
        // The listener list is static, so it is cleared before the recording proxy is added. The
        // proxy returns null for every call.
        BrilaDor.updateListeners.clear();
        BrilaDor.updateListeners.add((DomainRefreshCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DomainRefreshCallback.class}, (p, m, a) -> {
                    calls.add(m.getName());
                    return null;
                }));
    }

    @After
    public void tearDown() throws Exception {
        // Static state is reset so the webhook and the BrilaDor instance do not leak into other
        // tests.
        System.clearProperty("brilador.alert.webhook");
        BrilaDor.impl.set(null);
        server.shutdown();
    }

    private BrilaDorImpl refresh() {
        // The store host and the SLB host are both this server. The SLB URL is given as http, yet
        // the request arrives over https.
        DomainConfig config = new DomainConfig("1.0", "kisses", new String[]{hostPort}, "kisses", false,
                new String[]{"http://" + hostPort}, "/api/cfg/dy");
        BrilaDorImpl impl = new BrilaDorImpl(context, config, BrilaDor.rootUpdateListeners.getValue());
        BrilaDor.impl.set(impl);
        new RefreshDomainsTask(impl).run();
        return impl;
    }

    private static MockResponse cos(String json) {
        // The cos body is the base64 of the JSON config, in UTF-8.
        return new MockResponse().setBody(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void cosListGivesDomainsAndTellsListeners() throws Exception {
        server.enqueue(cos("{\"store_enable\":true,\"dy_domain_store\":[\"" + hostPort + "\"],\"App\":\"https://app.test\"}"));
        BrilaDorImpl impl = refresh();

        assertEquals("/prokH47lNINn6285mX6/kisses.text", server.takeRequest().getPath());
        assertEquals("https://app.test", BrilaDor.getDomain("App"));
        DomainStore store = impl.getDomainStore();
        // The cos URL built from dy_domain_store is saved with https and the fixed path.
        assertEquals("https://" + hostPort + "/prokH47lNINn6285mX6/kisses.text", store.getMmkv().getString("cos_urls", null));
        assertEquals("{\"App\":\"https:\\/\\/app.test\"}", store.getMmkv().getString("domains_json_key", null));
        // onResponse comes first and onRefreshSuccess last; the calls between them are not
        // checked.
        assertEquals(Collections.singletonList("onResponse"), calls.subList(0, 1));
        assertEquals("onRefreshSuccess", calls.get(calls.size() - 1));
    }

    @Test
    public void storeSwitchedOffFallsBackToSlb() throws Exception {
        server.enqueue(cos("{\"store_enable\":false}"));
        server.enqueue(new MockResponse().setBody("{\"data\":{\"value\":{\"App\":\"https://slb.test\"}}}"));
        refresh();

        server.takeRequest();
        RecordedRequest slb = server.takeRequest();
        // The SLB query carries the config's version, alias and key.
        assertEquals("/api/cfg/dy?cv=1.0&app_alias=kisses&key=kisses", slb.getPath());
        assertEquals("https", slb.getRequestUrl().scheme());
        assertEquals("https://slb.test", BrilaDor.getDomain("App"));
    }

    @Test
    public void failedRefreshAlertsEachBadResponseAndTheTotalFailureOnce() throws Exception {
        System.setProperty("brilador.alert.webhook", server.url("/hook").toString());
        // Reply order: cos 503, its alert 200, SLB 503, its alert 200, then the total-failure
        // alert 200.
        for (int code : new int[]{503, 200, 503, 200, 200}) server.enqueue(new MockResponse().setResponseCode(code));
        BrilaDorImpl impl = refresh();

        List<String> paths = new ArrayList<>();
        String body = null;
        for (int i = 0; i < 5; i++) {
            RecordedRequest request = server.takeRequest();
            // Query strings are stripped so that only paths are compared.
            paths.add(request.getPath().replaceAll("\\?.*", ""));
            body = request.getBody().readUtf8();
        }
        assertEquals(List.of("/prokH47lNINn6285mX6/kisses.text", "/hook", "/api/cfg/dy", "/hook", "/hook"), paths);
        // Only the last body, the total-failure alert, is checked.
        assertTrue(body, body.startsWith("{\"msgtype\":\"text\",\"text\":{\"content\":\"BrilaDor alert"));
        assertTrue(body, body.contains("第一次启动域名刷新失败"));
        assertNull(BrilaDor.getDomain("App"));
        // The store now marks the failure as reported.
        assertTrue(impl.getDomainStore().hasReportedRefreshError());
        assertEquals("onRefreshFail", calls.get(calls.size() - 1));

        // A later failure alerts the bad responses again, but not the total failure.
        for (int code : new int[]{503, 200, 503, 200}) server.enqueue(new MockResponse().setResponseCode(code));
        new RefreshDomainsTask(impl).run();
        // 5 requests from the first run plus 4 from this one make 9.
        assertEquals(9, server.getRequestCount());
    }
}
