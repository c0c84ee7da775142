/*
 * Covers ServiceInfoManager's URL lookup and refresh loop, plus the ServiceInfoModel and
 * PreferenceStores helpers it uses. The manager is a process-wide singleton, so each test calls
 * initialize with its own base URL. In the refresh test, running the main looper starts the first
 * fetch, and work on ThreadPools.IO_THREAD_POOL stores the result in a SharedPreferences file
 * named from the host. The test polls the refresher's state and the pool's completed-task count to
 * know when each round is done. The model test checks parsing, validity and a stable JSON round
 * trip.
 */
package app.serviceinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.common.executor.ThreadPools;
import app.prefs.PreferenceStores;
import app.serviceinfo.refresh.ServiceRefresher;

import com.quavatro.ingkee.serviceinfo.model.ServiceInfoModel;
import com.wellara.core.network.IKNetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceInfoManager manager = ServiceInfoManager.getInstance();

    /**
     * Builds a registry response with dm_error 0 and the given md5, splicing the server entries in
     * raw as the array contents.
     */
    private static String body(String md5, String servers) {
        return "{\"dm_error\":0,\"data\":{\"md5\":\"" + md5 + "\",\"server\":[" + servers + "]}}";
    }

    /** The bundled asset of NetComponent's host gives the urls the other parts ask for. */
    @Test
    public void looksUpUrlsFromTheBundledAsset() {
        manager.initialize(app, "https://api.service.example", null);
        manager.setDebug(false);
        ((ServiceRefresher.State) manager.loader.listener).handler.removeCallbacksAndMessages(null);

        assertEquals("https://api.service.example/log/upload", manager.getUrl("CLIENT_LOG_UPLOAD"));
        assertEquals("https://api.service.example/api/v2/base/serviceinfo/info", manager.getUrl("SERVICE_INFO_V2"));
        for (String key : new String[] {"LOG_BIGDATA_AUTO_UPLOAD_EVENT", "LOG_COLLECTION_RESULT_UPDATE", "LOG_COLLECTION_STATUS_QUERY", "UPLOAD_TOKEN"}) {
            assertTrue(key, manager.getUrl(key).startsWith("https://api.service.example/api/"));
        }
        // An unknown key gives an empty string, not null.
        assertEquals("", manager.getUrl("NO_SUCH_KEY"));
    }

    /** The refresh loop fetches the registry, stores a new md5's servers and skips a known md5. */
    @Test
    public void refreshLoopFetchesAndStoresNewServiceInfo() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();
        // A broken entry (blank key, a url with an escaped space) is skipped, not the whole list.
        server.enqueue(new MockResponse().setBody(body("m1", "{\"key\":\"SERVICE_INFO_V2\",\"url\":\"/info2\"},{\"key\":\"UPLOAD_TOKEN\",\"url\":\"/t\"},{\"key\":\" \",\"url\":\"/a%20b\"}")));
        // The second response repeats md5 m1, so the refresh that gets it is expected to leave the
        // stored servers unchanged.
        server.enqueue(new MockResponse().setBody(body("m1", "{\"key\":\"X\",\"url\":\"/x\"}")));
        // The fetch goes through IKNetworkManager, so it needs a client before initialize sets off
        // the first request.
        IKNetworkManager.getInstance().init(new OkHttpClient());

        manager.initialize(app, base, null);
        ServiceRefresher.State state = (ServiceRefresher.State) manager.loader.listener;
        // Running the main looper lets the queued first refresh start.
        shadowOf(Looper.getMainLooper()).idle();
        HttpUrl first = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        // Polls up to 100 times at 50 ms, about 5 s, until the refresher reports it is throttled,
        // which the test takes as the sign that the first response was handled.
        for (int i = 0; i < 100 && !state.throttled; i++) Thread.sleep(50);

        assertEquals("/api/v2/base/serviceinfo/info", first.encodedPath());
        // No registry was stored before, so the md5 sent is empty.
        assertEquals("", first.queryParameter("md5"));
        assertEquals("3", first.queryParameter("use_type"));
        assertEquals("", first.queryParameter("cv"));
        // The stored UPLOAD_TOKEN path is joined to the base, and the entry with a blank key did
        // not stop the valid entries from being stored.
        assertEquals(base + "/t", manager.getUrl("UPLOAD_TOKEN"));
        // Dots in the host become underscores in both the preference file name and the key.
        String stored = app.getSharedPreferences("service_info_cache_127_0_0_1", 0).getString("service_info_cache_127_0_0_1", "");
        assertEquals("m1", ServiceInfoModel.getMd5(ServiceInfoModel.fromJson(stored)));

        ThreadPoolExecutor pool = ThreadPools.IO_THREAD_POOL.get();
        long done = pool.getCompletedTaskCount();
        // Runs the periodic task by hand instead of waiting for its schedule, then waits on the IO
        // pool's completed-task count for its background work to finish.
        state.refreshTask.run();
        HttpUrl second = server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl();
        for (int i = 0; i < 100 && pool.getCompletedTaskCount() == done; i++) Thread.sleep(50);

        // The second fetch goes to the SERVICE_INFO_V2 url from the first response and sends the
        // stored md5.
        assertEquals("/info2", second.encodedPath());
        assertEquals("m1", second.queryParameter("md5"));
        // The md5 is still m1, so X from the second body is not stored.
        assertEquals("", manager.getUrl("X"));
        server.shutdown();
    }

    /** The model reads and writes the server list through its Gson and checks validity. */
    @Test
    public void serviceInfoModelParsesAndValidates() {
        ServiceInfoModel model = ServiceInfoModel.fromJson(body("m", "{\"url\":\"/a\",\"key\":\"A\"}"));
        assertTrue(ServiceInfoModel.isValid(model));
        // The JSON array is named server but is read into data.servers.
        assertEquals("A", model.data.servers.get(0).key);
        // Round trip: serialising a parsed model and parsing the result must give identical JSON.
        assertEquals(model.toJson(), ServiceInfoModel.fromJson(model.toJson()).toJson());
        // An empty server list is invalid, and so is a non-zero dm_error even with servers
        // present.
        assertFalse(ServiceInfoModel.isValid(ServiceInfoModel.fromJson(body("m", ""))));
        assertFalse(ServiceInfoModel.isValid(ServiceInfoModel.fromJson("{\"dm_error\":1,\"data\":{\"server\":[{\"url\":\"/a\",\"key\":\"A\"}]}}")));
        assertNull(ServiceInfoModel.fromJson("{not json"));
    }

    /** A string store on the shared "PreferenceStore" file, as ComponentRegistry keeps app_cv. */
    @Test
    public void preferenceStringStoreKeepsValues() {
        // Values live in the shared PreferenceStore file under the given key, so a second store on
        // the same key sees the first store's write.
        PreferenceStores.StringStore store = PreferenceStores.ofString("app_cv", "");
        assertEquals("", store.get());
        store.set("1.2.0");
        assertEquals("1.2.0", PreferenceStores.ofString("app_cv", "").get());
        assertEquals("1.2.0", app.getSharedPreferences("PreferenceStore", 0).getString("app_cv", null));
    }
}
