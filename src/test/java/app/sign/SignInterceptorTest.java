/*
 * Checks that SignInterceptor signs a POST by rebuilding the expected Authorization header here.
 * The string to sign joins these parts with newlines: the package name, the Base64 MD5 of the
 * body, the method, the Client-TimeStamp header the interceptor added, and the query after
 * sign_from=android is appended. It is signed with HMAC-SHA1 under the secret key and sent
 * alongside the access key.
 */
package app.sign;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quavatro.ingkee.atom.AtomManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInterceptorTest {

    @Test
    public void signsPackageBodyMethodTimeAndQueryWithTheSecretKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The interceptor's keys are set on the shared AtomManager config before the client is
        // built.
        AtomManager.instance.config.accessKey = "ak";
        AtomManager.instance.config.secretKey = "sk";
        MockWebServer server = new MockWebServer();
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        server.enqueue(new MockResponse());
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new SignInterceptor(app)).build();

        client.newCall(new Request.Builder().url(server.url("/api?x=1"))
                .post(RequestBody.create("{}", MediaType.parse("application/json"))).build()).execute().close();

        RecordedRequest recorded = server.takeRequest();
        server.shutdown();
        String bodyMd5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest("{}".getBytes()));
        // The timestamp is read back from the recorded request because the interceptor chooses it
        // while signing.
        String toSign = app.getPackageName() + "\n" + bodyMd5 + "\nPOST\n" + recorded.getHeader("Client-TimeStamp") + "\nx=1&sign_from=android";
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sk".getBytes(), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes()));
        assertEquals("InkeV1 ak:" + signature, recorded.getHeader("Authorization"));
        // The interceptor also appends sign_from=android after the existing parameters, and the
        // signed query uses this rewritten form.
        assertEquals("/api?x=1&sign_from=android", recorded.getPath());
    }
}
