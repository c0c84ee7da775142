/*
 * A single MockWebServer, shared across tests, records every request as a string and answers
 * according to the path. find and count scan the records for requests that hold all the given
 * parts. await repeats find while idling the main looper, up to a 5 s deadline. event pulls one
 * event out of a recorded upload body. Config points the tracker's uploads at /track, and
 * initTracker installs it at most once.
 */
package com.quavatro.ingkee;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The local servers of the tracker, auto-track and log-upload tests. The tracker, like the app's, is set up
 * once per process, so one collector serves all of them and each test looks for its own events.
 */
public final class TestCollector {
    public static final MockWebServer server = new MockWebServer();
    /** "METHOD /path?query headers" and the body of each request, in arrival order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile because the dispatcher reads it on the server's thread for every /track request,
     * while a test may change it.
     */
    public static volatile String trackReply = "{\"dm_error\":0}";

    static {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Newlines in the headers become ';', so the first '\n' in a record separates the
                // request line from the body, which is what event relies on.
                requests.add(request.getMethod() + " " + request.getPath() + " " + request.getHeaders().toString().replace('\n', ';')
                        + "\n" + request.getBody().readUtf8());
                // encodedPath drops the query, so a request to /track?... still matches /track.
                String path = request.getRequestUrl().encodedPath();
                String body = path.equals("/track") ? trackReply
                        : path.equals("/autotrack") ? "{\"dm_error\":0,\"upload_event\":[\".*Activity\",\".*Dialog\",\"//.*\"]}"
                        : path.equals("/status") ? "{\"dm_error\":0,\"data\":{\"status\":1}}"
                        : path.endsWith("/api/cfg/config") ? "{\"dm_error\":0,\"error_msg\":\"\",\"data\":{\"apm\":{\"is_open_switch\":1,\"allowed_report_types\":[]},"
                        + "\"sla\":{\"path_cfg\":[{\"path\":\"api/game/\"}],\"master_switch\":1}}}"
                        : path.equals("/token") ? "{\"dm_error\":0,\"response\":[{\"url\":\"" + url("/put") + "\",\"effect_url\":\"" + url("/logs.zip")
                        + "\",\"headers\":{\"Content-Type\":[\"application/zip\"],\"X-Sign\":[\"s1\"]}}]}"
                        : "{\"dm_error\":0}";
                return new MockResponse().setBody(body);
            }
        });
    }

    public static String url(String path) {
        return server.url(path).toString();
    }

    /** The tracker settings the tests use; the rest come from TrackerConfig's defaults. */
    public static class Config implements TrackerConfig {
        public static volatile String uid = "10001";
        public static volatile int retryInterval = 20;
        /**
         * 4194304 bytes is 4 MiB, 4 × 1024 × 1024.
         */
        public static volatile long fileSizeLimit = 4194304L;

        @Override public String getUploadUrl() { return url("/track"); }
        @Override public String getUid() { return uid; }
        @Override public String getCv() { return "KS1.0_Android"; }
        @Override public String getBiz() { return "kisses"; }
        @Override public int getRetryInterval() { return retryInterval; }
        @Override public long getExceptedSingleFileSize() { return fileSizeLimit; }
        @Override public OkHttpClient getOkHttpClient() { return new OkHttpClient(); }
    }

    /** Trackers.init as NetComponent calls it, once. */
    public static void initTracker() {
        // The tracker lives for the whole process, so it is initialized only once and later tests
        // reuse it.
        if (!Trackers.getInstance().isInitialized()) {
            Trackers.getInstance().init(RuntimeEnvironment.getApplication(), new Config());
        }
    }

    public static String find(String... parts) {
        return find(1, parts);
    }

    /** The nth request holding every part, or null. */
    public static String find(int nth, String... parts) {
        // Scans in arrival order and counts down nth only on requests that hold every part.
        for (String request : requests) {
            boolean all = true;
            for (String part : parts) {
                all &= request.contains(part);
            }
            // --nth runs only on a full match. For nth 2, the first match leaves 1 and the second
            // match returns.
            if (all && --nth == 0) {
                return request;
            }
        }
        return null;
    }

    /**
     * Asks for the 1st, 2nd and later matches until one is missing. With three matches, find(4) is
     * null and the result is 3.
     */
    public static int count(String... parts) {
        int n = 0;
        while (find(n + 1, parts) != null) {
            n++;
        }
        return n;
    }

    public static String await(String... parts) {
        return await(1, parts);
    }

    /** Waits up to 5 s (running the main looper meanwhile) for the nth request holding every part. */
    public static String await(int nth, String... parts) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            // Idles the main looper on each pass so that uploads posted to it can run.
            shadowOf(Looper.getMainLooper()).idle();
            String request = find(nth, parts);
            if (request != null) {
                return request;
            }
            sleep(50);
        }
        // fail throws, so the return only satisfies the compiler.
        fail("no request with " + String.join(", ", parts));
        return null;
    }

    /** The event with this md_eid in an upload request. */
    public static JSONObject event(String request, String eid) throws Exception {
        // Parses everything after the first newline, the request body, as a JSON array of events.
        JSONArray events = new JSONArray(request.substring(request.indexOf('\n') + 1));
        for (int i = 0; i < events.length(); i++) {
            if (eid.equals(events.getJSONObject(i).getString("md_eid"))) {
                return events.getJSONObject(i);
            }
        }
        throw new AssertionError("no event " + eid);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
