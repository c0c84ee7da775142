/*
 * Exercises the IKNetworkManager singleton against a local MockWebServer: requests through a
 * client given to init, a client the manager builds itself when none is set, GET and JSON POST
 * parsing, a PUT file upload with progress, and failure codes. Because the manager outlives each
 * test, setUp clears its private client field by reflection, so each test either calls init or
 * relies on the built-in client. Calls are asynchronous: callbacks push results onto a blocking
 * queue, which each test polls with a 5 s timeout, and the server records what was sent.
 */
package com.wellara.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quavatro.ingkee.atom.AtomManager;
import com.wellara.core.network.api.NetworkCallbackV2;
import com.wellara.core.network.http.ProgressListener;
import com.wellara.core.network.http.UploadRequest;
import com.wellara.core.network.model.BaseModel;
import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.model.BaseResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IKNetworkManagerTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * poll returns null after its timeout, so a missing callback fails the assertion instead of
     * hanging the test.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final IKNetworkManager manager = IKNetworkManager.getInstance();

    /** Records what the callback gets: the entity, or the failure code. */
    private final IKNetworkManager.NetworkCallback<Object> callback = new IKNetworkManager.NetworkCallback<Object>() {
        public void onSuccess(Object p) {
            results.add(p);
        }

        public void onFailure(int failureType) {
            // The failure code is boxed to an Integer, so tests compare it with int literals such
            // as 1003.
            results.add(failureType);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick any free port; server.url() then builds URLs with it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        Field client = IKNetworkManager.class.getDeclaredField("mOkHttpClient");
        client.setAccessible(true);
        // Clears any client left by an earlier test, so the signing test sees no client set and
        // the others start from their own init.
        client.set(manager, null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Builds an absolute URL on the local server. The type may be null, as the GET test passes it
     * and still sees a GET.
     */
    private BaseRequest request(String path, IKNetworkManager.REQ_TYPE type) {
        BaseRequest req = new BaseRequest();
        req.reqUrl = server.url(path).toString();
        req.reqType = type;
        return req;
    }

    @Test
    public void requestsGoThroughTheSharedClient() throws Exception {
        // The interceptor stamps a header, so a request carrying it must have gone through this
        // very client.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().header("X-Client", "shared").build()))
                .build();
        manager.init(client);
        server.enqueue(new MockResponse().setBody("{}"));

        manager.getAsyncHttp(request("/a", IKNetworkManager.REQ_TYPE.GET), new BaseResponse<>(BaseModel.class), callback);

        assertSame(client, manager.getClient());
        // takeRequest waits because the call runs asynchronously.
        assertEquals("shared", server.takeRequest(5, TimeUnit.SECONDS).getHeader("X-Client"));
    }

    @Test
    public void buildsASigningClientWhenNoneWasSet() throws Exception {
        // The signing client reads these keys; the Authorization header is then expected to start
        // with "InkeV1 ak:".
        AtomManager.instance.config.accessKey = "ak";
        AtomManager.instance.config.secretKey = "sk";
        server.enqueue(new MockResponse().setBody("plain text"));

        // The V2 callback gets the raw body text, so a non-JSON body still arrives as a success.
        manager.getAsyncHttp(request("/b?x=1", IKNetworkManager.REQ_TYPE.GET), new NetworkCallbackV2<String>() {
            public void onSuccess(String traceId, Headers headers, String result) {
                results.add(result);
            }

            public void onFailure(int code, String message, Throwable throwable) {
                results.add(code);
            }
        });

        assertEquals("plain text", results.poll(5, TimeUnit.SECONDS));
        RecordedRequest recorded = server.takeRequest();
        assertEquals("android", recorded.getRequestUrl().queryParameter("sign_from"));
        assertTrue(recorded.getHeader("Authorization").startsWith("InkeV1 ak:"));
        assertNotNull(recorded.getHeader("Client-TimeStamp"));
        // The client the manager built has an HTTP cache set.
        assertNotNull(manager.getClient().cache());
    }

    @Test
    public void getParsesTheBodyIntoTheModel() throws Exception {
        manager.init(new OkHttpClient());
        server.enqueue(new MockResponse().setBody("{\"dm_error\":7,\"error_msg\":\"busy\"}"));

        manager.getAsyncHttp(request("/config", null), new BaseResponse<>(BaseModel.class), callback);

        // A body with dm_error 7 still reaches onSuccess; the error fields are just parsed into
        // the model.
        BaseModel model = (BaseModel) results.poll(5, TimeUnit.SECONDS);
        assertEquals(7, model.dm_error);
        assertEquals("busy", model.error_msg);
        assertEquals("GET", server.takeRequest().getMethod());
    }

    @Test
    public void postSendsTheBodyAsJson() throws Exception {
        manager.init(new OkHttpClient());
        server.enqueue(new MockResponse().setBody("{\"dm_error\":0}"));
        BaseRequest req = request("/log/status", IKNetworkManager.REQ_TYPE.POST);
        // JSON build type: the body map is sent as a JSON object, as the Content-Type and body
        // assertions check.
        req.buildType = IKNetworkManager.BUILD_TYPE.JSON;
        req.reqBody = new HashMap<>();
        req.reqBody.put("app_name", "kisses");

        manager.postAsyncHttp(req, new BaseResponse<>(BaseModel.class), callback);

        assertEquals(0, ((BaseModel) results.poll(5, TimeUnit.SECONDS)).dm_error);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("application/json; charset=utf-8", recorded.getHeader("Content-Type"));
        assertEquals("{\"app_name\":\"kisses\"}", recorded.getBody().readUtf8());
    }

    @Test
    public void putUploadsTheFileWithProgress() throws Exception {
        manager.init(new OkHttpClient());
        server.enqueue(new MockResponse());
        File file = File.createTempFile("log", ".zip");
        // 20000 zero bytes, the size the progress and body-size assertions check.
        Files.write(file.toPath(), new byte[20000]);
        UploadRequest req = new UploadRequest();
        req.filePath = file.getPath();
        req.reqUrl = server.url("/upload").toString();
        req.contentType = "application/zip";
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("x-oss-meta", "1");

        ProgressListener listener = new ProgressListener() {
            public void onStart() {
                results.add("start");
            }

            public void onProgress(long bytes, long contentLength, boolean done, int progress) {
                // Only the final progress call is recorded, so the queue order is start, done,
                // finished no matter how many chunks are reported.
                if (done) {
                    results.add(bytes + "/" + contentLength + " " + progress + "%");
                }
            }

            public void onFinished() {
                results.add("finished");
            }

            public void onFailure(int code, String message) {
                results.add(code);
            }
        };
        manager.putAsyncHttp(req, headers, listener);

        assertEquals("start", results.poll(5, TimeUnit.SECONDS));
        // Bytes sent, the content length and the percentage when done: all 20000 bytes of 20000 at
        // 100%.
        assertEquals("20000/20000 100%", results.poll(5, TimeUnit.SECONDS));
        assertEquals("finished", results.poll(5, TimeUnit.SECONDS));
        RecordedRequest recorded = server.takeRequest();
        assertEquals("PUT", recorded.getMethod());
        assertEquals("1", recorded.getHeader("x-oss-meta"));
        assertEquals("application/zip", recorded.getHeader("Content-Type"));
        assertEquals(20000, recorded.getBodySize());

        req.filePath = file.getPath() + ".gone"; // a file that isn't there fails the upload
        manager.putAsyncHttp(req, headers, listener);
        // Same request pointed at a missing file: the listener's onFailure gets code 1004.
        assertEquals(1004, results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void failuresAreReportedByTheirCodes() throws Exception {
        manager.init(new OkHttpClient());
        // A body that is not JSON cannot be parsed into the model, reported as 1003.
        server.enqueue(new MockResponse().setBody("not json"));
        manager.getAsyncHttp(request("/a", IKNetworkManager.REQ_TYPE.GET), new BaseResponse<>(BaseModel.class), callback);
        assertEquals(1003, results.poll(5, TimeUnit.SECONDS));

        BaseRequest put = request("/a", IKNetworkManager.REQ_TYPE.PUT);
        // A PUT request type passed to getAsyncHttp is reported as 1004.
        manager.getAsyncHttp(put, new BaseResponse<>(BaseModel.class), callback);
        assertEquals(1004, results.poll(5, TimeUnit.SECONDS));

        BaseRequest unreachable = request("/a", IKNetworkManager.REQ_TYPE.GET);
        // Shutting the server down before the call makes the connection fail, reported as 1001.
        server.shutdown();
        manager.getAsyncHttp(unreachable, new BaseResponse<>(BaseModel.class), callback);
        assertEquals(1001, results.poll(5, TimeUnit.SECONDS));
    }
}
