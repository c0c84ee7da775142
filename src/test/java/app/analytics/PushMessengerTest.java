/*
 * Tests push handling through PushMessenger and FcmPushService under Robolectric. The first test
 * points the App domain at a local MockWebServer. It checks that the Firebase token is posted to
 * the registration endpoint only once a session exists, and posted again when the service reports
 * a new token. The other two tests give the service a start intent that carries a JSON payload.
 * They check the notification shown, its tap intent, the message sent to the engine and the arrive
 * event the tracker posts, with the proto id read either from the top level or from under data.
 */
package app.analytics;

import static com.quavatro.ingkee.TestCollector.await;
import static com.quavatro.ingkee.TestCollector.count;
import static com.quavatro.ingkee.TestCollector.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.brilador.DomainConfig;

import com.galleza.common.brilador.BrilaDor;
import com.galleza.common.brilador.BrilaDorImpl;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pridalin.core.service.FcmPushService;
import com.pridalin.lovetigresse.common.UserManager;
import com.pridalin.lovetigresse.verse.GamesActivity;
import com.pridalin.lovetigresse.verse.components.NetComponent;
import com.quavatro.ingkee.TestCollector;
import com.quavatro.ingkee.tracker.Trackers;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** Push as the app joins it: PushMessenger's start and login, FcmPushService's token and messages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushMessengerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theTokenIsBoundAtLoginAndOnEachNewToken() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // The domain config has no store or SLB hosts, so the App entry put below is the only
        // route to the local server. Setting it on BrilaDor.impl makes it the instance that
        // BrilaDor serves.
        BrilaDorImpl domains = new BrilaDorImpl(app, new DomainConfig("1.0", "kisses", new String[0], "kisses", false, new String[0], ""),
                BrilaDor.rootUpdateListeners.getValue());
        domains.getDomains().put("App", "http://127.0.0.1:" + server.getPort());
        BrilaDor.impl.set(domains);
        NetComponent.okHttpClient = new OkHttpClient();
        PushMessenger.INSTANCE.onAppCreate(app);
        // onAppCreate must already have registered the default notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("LOVEVERSE_DEFAULT_CHANNEL"));

        FirebaseMessaging.token = "t1";
        // With user id 0, no bind request reaches the server within half a second.
        PushMessenger.INSTANCE.onLogin(0);
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        // A session for user 42 is set first, so the next onLogin has an id and a session to bind
        // the token with.
        UserManager.getUserInfo().updateSession(42, "s");
        PushMessenger.INSTANCE.onLogin(42);
        RecordedRequest bind = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /v1/fcm/registration-token", bind.getMethod() + " " + bind.getPath());
        assertEquals("t1", new JSONObject(bind.getBody().readUtf8()).getString("token"));

        FirebaseMessaging.token = "t2";
        // A newly created service that receives onNewToken sends the new token in a second POST,
        // with no new login.
        Robolectric.buildService(FcmPushService.class).create().get().onNewToken("t2");
        assertEquals("t2", new JSONObject(server.takeRequest(5, TimeUnit.SECONDS).getBody().readUtf8()).getString("token"));
        server.shutdown();
    }

    @Test
    public void aMessageIsShownSentToTheEngineAndTrackedOnce() throws Exception {
        TestCollector.initTracker();
        PushMessenger.INSTANCE.onAppCreate(app);
        String payload = "{\"task_id\":\"t9\",\"proto_id\":\"p9\",\"notification\":{\"title\":\"Hi\",\"body\":\"Come back\"}}";
        // The same google.message_id is delivered twice through startCommand. The asserts below
        // expect one notification, one engine message and one tracked arrive, so the repeated id
        // must be dropped.
        ServiceController<FcmPushService> service = Robolectric.buildService(FcmPushService.class,
                new Intent().putExtra("google.message_id", "m9").putExtra("payload", payload)).create();
        service.startCommand(0, 1);
        service.startCommand(0, 2);

        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's channel id is not the same as the channel id checked in the first
        // test.
        assertEquals("LV_DEFAULT_CHANNEL_ID", shown.get(0).getChannelId());
        assertEquals("Hi", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // A tap opens GamesActivity with the payload string, unchanged, as an extra.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(GamesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(payload, tap.getStringExtra("payload"));
        // The engine message arrives off the test thread. The loop idles the main looper and polls
        // every 50 ms, up to 100 times, which is about five seconds.
        for (int i = 0; i < 100 && UnityPlayer.sentMessages.stream().noneMatch(m -> m.contains("satellitePushMessageReceived")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, UnityPlayer.sentMessages.stream().filter(m -> m.contains("satellitePushMessageReceived") && m.contains("t9")).count());
        Trackers.getInstance().setEnable(true);
        // busi_type in the event's md_einfo holds the payload's proto_id, p9.
        JSONObject arrive = event(await("POST /track?", "kisses_push_arrive", "t9"), "kisses_push_arrive").getJSONObject("md_einfo");
        assertEquals("p9", arrive.getString("busi_type"));
        // After a 300 ms pause, only one arrive event for task t9 has been counted, even though
        // the message was delivered twice.
        TestCollector.sleep(300);
        assertEquals(1, count("kisses_push_arrive", "t9"));
    }

    @Test
    public void aProtoIdGivenOnlyUnderDataIsTracked() throws Exception {
        TestCollector.initTracker();
        PushMessenger.INSTANCE.onAppCreate(app);
        // Same shape as the payload above, but proto_id p8 sits only inside the data object.
        String payload = "{\"task_id\":\"t8\",\"data\":{\"proto_id\":\"p8\"},\"notification\":{\"title\":\"Hi\",\"body\":\"Come back\"}}";
        Robolectric.buildService(FcmPushService.class, new Intent().putExtra("google.message_id", "m8").putExtra("payload", payload))
                .create().startCommand(0, 1);

        Trackers.getInstance().setEnable(true);
        JSONObject arrive = event(await("POST /track?", "kisses_push_arrive", "t8"), "kisses_push_arrive").getJSONObject("md_einfo");
        assertEquals("p8", arrive.getString("busi_type"));
    }
}
