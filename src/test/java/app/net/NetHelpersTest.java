package app.net;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.net.report.HttpReport;
import app.net.report.PingReport;
import app.net.score.QualityEvaluator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetHelpersTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, so the tests do not rely on a fixed one.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void headerInterceptorAddsTheNonBlankAtomParamsToTheQuery() throws Exception {
        Map<String, Object> atom = new LinkedHashMap<>();
        atom.put("uid", 7);
        // A whitespace-only value counts as blank and is left out of the query, while the number 7
        // is written as its text.
        atom.put("smid", " ");
        atom.put("cv", "KS1.0_Android");
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new HeaderInterceptor(() -> atom)).build();
        server.enqueue(new MockResponse());

        client.newCall(new Request.Builder().url(server.url("/a?x=1")).build()).execute().close();

        // The request's own parameters stay first, and the atom entries follow in the insertion
        // order the LinkedHashMap keeps.
        assertEquals("/a?x=1&uid=7&cv=KS1.0_Android", server.takeRequest().getPath());
    }

    @Test
    public void stringCallbackHandsOnAnyStatusBodyAndReportsFailuresAsMinusOne() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        ResultCallback<String> callback = new ResultCallback<String>() {
            public void onSuccess(String result) {
                results.add(result);
            }

            public void onError(int errorCode, String errorMessage) {
                results.add("error " + errorCode);
            }
        };
        OkHttpClient client = new OkHttpClient();
        // A 500 response is still expected to reach onSuccess with its body.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        client.newCall(new Request.Builder().url(server.url("/bind")).build()).enqueue(new StringResponseCallback(callback));
        // The enqueued callback runs on OkHttp's dispatcher thread, so results are taken from a
        // blocking queue with a timeout.
        assertEquals("down", results.poll(5, TimeUnit.SECONDS));

        Request unreachable = new Request.Builder().url(server.url("/bind")).build();
        // Shutting the server down after the request is built makes the connection fail, and that
        // must come back as onError with code -1.
        server.shutdown();
        client.newCall(unreachable).enqueue(new StringResponseCallback(callback));
        assertEquals("error -1", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void qualityScoresFollowTheRttBands() {
        // The expected values: 80 ms scores 85, and the evaluate grade goes from 1 at 150 ms to 2
        // at 250 ms.
        assertEquals(85, QualityEvaluator.score(new PingReport(80)));
        assertEquals(1, QualityEvaluator.evaluate(new PingReport(150)));
        assertEquals(2, QualityEvaluator.evaluate(new PingReport(250)));
        assertEquals(70, QualityEvaluator.score(new HttpReport(600, 30, 0)));
        // With the other arguments the same, a second value of 300 gives -1 where 30 gives 70.
        assertEquals(-1, QualityEvaluator.score(new HttpReport(600, 300, 0)));
    }

    @Test
    public void olderReportsWeighLess() {
        long now = 100_000;
        // Worked values: 1 s old keeps full weight, 7 s gives 0.6, and 12 s gives 0.36, which is
        // 0.6 squared.
        assertEquals(1.0, QualityEvaluator.staleWeight(now, now - 1_000), 1e-9);
        assertEquals(0.6, QualityEvaluator.staleWeight(now, now - 7_000), 1e-9);
        assertEquals(0.36, QualityEvaluator.staleWeight(now, now - 12_000), 1e-9);
    }
}
