/*
 * Starts the DNS jobs against a local server that serves as the Serviceik domain, and follows one
 * config poll through to its effects. The config sets the refresh period and the IPv6 ordering,
 * and DnsOptimizer picks an IP for each listed host. The choice is posted to NetComponent's
 * extraInfo and sent to the engine. An OkHttp client using CachingDns then connects to that IP. A
 * cached IP that refuses connections is removed, and a config cut off mid-read still leaves the
 * next poll scheduled.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.analytics.SharedNoOpCallback;
import app.analytics.SharedNoOpListener;
import app.brilador.DomainConfig;
import app.device.info.DnsIpReporter;

import com.galleza.common.brilador.BrilaDor;
import com.galleza.common.brilador.BrilaDorImpl;
import com.pridalin.lovetigresse.verse.components.NetComponent;
import com.quavatro.ingkee.atom.AtomManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import dns.track.PingResultStore;
import network.quality.events.NetworkQualityListener;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

/** The DNS jobs as NetComponent starts them: fetcher init, ip selection on, the caching DNS on its client. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DnsJobsTest {

    /**
     * Polls up to 100 times, idling the main looper and sleeping 50 ms each round, so it waits
     * about five seconds. It returns without error on timeout, so the callers assert afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** A local server as the Serviceik domain. */
    private static MockWebServer serviceik(Application app) throws IOException {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        BrilaDorImpl domains = new BrilaDorImpl(app, new DomainConfig("1.0", "kisses", new String[0], "kisses", false, new String[0], ""),
                BrilaDor.rootUpdateListeners.getValue());
        domains.getDomains().put("Serviceik", "http://127.0.0.1:" + server.getPort());
        BrilaDor.impl.set(domains);
        return server;
    }

    @Test
    public void configPollingPingsAndServesTheChosenIps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = serviceik(app);
        // The first reply is the config, mapping one host, a.test, to 127.0.0.1. The second reply,
        // ok, answers the later request to a.test.
        server.enqueue(new MockResponse().setBody("{\"httpdns_switch\":true,\"httpdns_refresh_timeout\":60,\"httpdns_ipv6_first\":false,"
                + "\"httpdns_hostnames\":[{\"hostname\":\"a.test\",\"ip\":[\"127.0.0.1\"]}]}"));
        server.enqueue(new MockResponse().setBody("ok"));
        AtomManager.instance.model.userAgent = "UA 1/2";
        // a.test resolves only through CachingDns, so a request that reaches the server shows that
        // the cached IP is used.
        OkHttpClient client = new OkHttpClient.Builder().dns(new CachingDns())
                .eventListenerFactory(NetworkQualityListener.FACTORY).build();
        // observeForever keeps the reporter subscribed for the whole test with no lifecycle owner.
        NetComponent.Companion.getExtraInfo().observeForever(DnsIpReporter.INSTANCE);

        DnsOptimizer.INSTANCE.setListener(SharedNoOpListener.INSTANCE);
        DnsConfigFetcher.init(client, SharedNoOpCallback.INSTANCE, app);
        DnsConfig.DEFAULT.enable();
        PingResultStore store = new PingResultStore();
        // The tracker is swapped after enable, and the trackInfos check below expects the new
        // store to still be empty.
        DnsOptimizer.INSTANCE.tracker = store;

        // The config request to the Serviceik domain with the atom parameters, the next poll scheduled
        HttpUrl url = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("/time/getconfig", url.encodedPath());
        assertEquals("UA 1/2", url.queryParameter("ua"));
        // Message 1 on the fetcher's handler is the next poll. The wait also covers the post to
        // extraInfo.
        await(() -> DnsConfigFetcher.handler.hasMessages(1) && NetComponent.Companion.getExtraInfo().getValue() != null);
        assertEquals(60, DnsConfigFetcher.INSTANCE.refreshSeconds);
        assertFalse(AddressSorting.ipv6First);

        // The chosen IP, its pings handed to ping_result, posted to extraInfo and sent to the engine
        assertEquals("127.0.0.1", DnsOptimizer.INSTANCE.configs.get("a.test").address);
        assertTrue(store.trackInfos.isEmpty());
        assertEquals(Collections.singletonMap("a.test", "127.0.0.1"), NetComponent.Companion.getExtraInfo().getValue());
        await(() -> UnityPlayer.sentMessages.stream().anyMatch(m -> m.contains("OptimalIP")));
        assertTrue(UnityPlayer.sentMessages.stream().anyMatch(m -> m.contains("OptimalIP") && m.contains("a.test") && m.contains("127.0.0.1")));

        // The client reaches a.test at the chosen IP
        try (Response response = client.newCall(new Request.Builder().url("http://a.test:" + server.getPort() + "/").build()).execute()) {
            assertEquals("ok", response.body().string());
        }

        // A cached IP that refuses the connection is dropped
        int closed;
        // Binding a socket and then closing it gives a local port with no listener, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        DnsOptimizer.INSTANCE.configs.put("b.test", new CachedAddress("127.0.0.1", 5));
        try {
            // The refused connection throws IOException, which is expected. What matters is that
            // the entry is gone afterwards.
            client.newCall(new Request.Builder().url("http://b.test:" + closed + "/").build()).execute();
        } catch (IOException expected) {
        }
        assertFalse(DnsOptimizer.INSTANCE.configs.containsKey("b.test"));
        server.shutdown();
    }

    @Test
    public void aConfigCutOffWhileItsBodyIsReadStillSchedulesTheNextPoll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MockWebServer server = serviceik(app);
        // 100000 spaces make the body long enough for the socket policy to disconnect partway
        // through reading it.
        server.enqueue(new MockResponse().setBody("{\"httpdns_switch\":true," + " ".repeat(100000) + "}")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        DnsConfigFetcher.init(new OkHttpClient(), SharedNoOpCallback.INSTANCE, app);
        DnsConfigFetcher.INSTANCE.fetchConfig();

        server.takeRequest(5, TimeUnit.SECONDS);
        // The next poll must still be scheduled even though the config was never fully read.
        await(() -> DnsConfigFetcher.handler.hasMessages(1));
        assertTrue(DnsConfigFetcher.handler.hasMessages(1));
        server.shutdown();
    }
}
