/*
 * Robolectric tests of the app's start chain and its game screen, run under TestApp or its
 * Returning variant, which caches domains before start. They check four things: start leaves each
 * component working (domain lookup, file logging, atom fields, APM data, service info and install
 * events); cached domains with a bad checksum are dropped; pushes and engine messages wait for the
 * engine's initDone; and the background and foreground switches drive tracking, touch handling and
 * the billing listener.
 */
package com.vincent.loveselected.loveverse;

import static com.quavatro.ingkee.TestCollector.await;
import static com.quavatro.ingkee.TestCollector.count;
import static com.vincent.loveselected.loveverse.TestApp.APP;
import static com.vincent.loveselected.loveverse.TestApp.awaitSent;
import static com.vincent.loveselected.loveverse.TestApp.awaitTracked;
import static com.vincent.loveselected.loveverse.TestApp.call;
import static com.vincent.loveselected.loveverse.TestApp.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import app.analytics.LogComponent;
import app.brilador.RefreshDomainsTask;
import app.common.base.support.json.BackgroundState;
import app.device.info.LoginResultReporter;
import app.login.LoginController;
import app.net.AnalyticsBridge;
import app.prefs.PreferenceStores;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.brilador.BrilaDor;
import com.galleza.common.brilador.DomainStore;
import com.pridalin.lovetigresse.sdk.pay.GpBillingManager;
import com.pridalin.lovetigresse.verse.GamesActivity;
import com.pridalin.lovetigresse.verse.manager.KsAtomManager;
import com.quavatro.ingkee.logger.IKLog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The start chain and the main screen as Android runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class, instrumentedPackages = TestApp.OWN)
public class AppStartTest {
    /** A start whose cached domains don't match their checksum. */
    public static class Tampered extends TestApp.Returning {
        /**
         * Lets Returning cache the domains first, then overwrites their stored checksum with "0",
         * which won't match, so start must reject the cache.
         */
        @Override
        protected void cacheDomains(DomainStore store) {
            super.cacheDomains(store);
            store.getMmkv().putString("domains_md5_key", "0");
        }
    }

    @Test
    @Config(application = TestApp.Returning.class)
    public void startSetsUpEachComponentAndWithCachedDomainsGetsReady() throws Exception {
        // With a valid cache, the App domain resolves to the test backend as soon as start is
        // done.
        assertEquals(APP, BrilaDor.getDomain("App"));
        IKLog.i("AppStartTest", "a logged line");
        IKLog.flush();
        // The line is looked for in the last file listed in LogComponent's log directory.
        File[] logs = new File(LogComponent.logPath).listFiles();
        assertTrue(new String(Files.readAllBytes(logs[logs.length - 1].toPath())).contains("a logged line"));
        assertEquals("android_35", KsAtomManager.getInstance().getAtomMap().get("osversion"));
        // The atom string must embed the cv that the manager reports.
        assertTrue(KsAtomManager.getInstance().buildAtomString().contains("cv=" + KsAtomManager.getInstance().getCv()));
        assertNotNull(IKApm.INSTANCE.getInitData());
        await("GET /api/v2/base/serviceinfo/info?", "osversion=android_35");
        // The install event must be posted with cc=TG000051275 among its fields.
        await("POST /track?", "cc=TG000051275", "kisses_basic_install");
        // Start must store the current cv under app_cv.
        assertEquals(KsAtomManager.getInstance().getCv(), PreferenceStores.ofString("app_cv", "").get());
    }

    @Test
    @Config(application = Tampered.class)
    public void cachedDomainsFailingTheirChecksumAreDropped() {
        // Once the checksum fails, no App domain is known and the stored domains JSON is removed
        // too.
        assertNull(BrilaDor.getDomain("App"));
        assertNull(BrilaDor.impl.get().getDomainStore().getMmkv().getString("domains_json_key", null));
    }

    @Test
    public void theGameScreenRefreshesDomainsGetsReadyAndSendsWhatWaitedForTheEngine() throws Exception {
        // A launch without an intent is an ordinary start, which the await below sees as
        // start_type 0 with first_start 1.
        ActivityController<GamesActivity> screen = TestApp.launch(null);
        GamesActivity activity = screen.get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
        assertTrue(LoginController.listener instanceof LoginResultReporter);
        await("kisses_basic_start", "\"first_start\":1,\"start_type\":0");
        await("kisses_basic_install");
        // The refresh task is run directly rather than waiting for its schedule.
        new RefreshDomainsTask(BrilaDor.impl.get()).run();

        // A push that comes before initDone is sent to the engine once at once and once more after
        // initDone. InitUrl is not sent before initDone and is sent once after it.
        screen.newIntent(new Intent().putExtra("payload", "{\"task_id\":\"t1\",\"proto_id\":\"p1\"}"));
        awaitSent(1, "satellitePushMessageClicked", "t1");
        awaitTracked("kisses_push_click", "t1");
        assertEquals(0, sent("InitUrl"));
        // One set of atom params waits in AnalyticsBridge until initDone, which empties it.
        assertEquals(1, AnalyticsBridge.atomParams.size());
        // call invokes the activity's bridge method by name, as the engine would.
        call(activity, "initDone", null);
        awaitSent(1, "InitUrl", APP);
        awaitSent(2, "satellitePushMessageClicked", "t1");
        assertTrue(AnalyticsBridge.atomParams.isEmpty());
        // After initDone, a heartbeat with md_mod 1 is posted.
        await("kisses_basic_heartbeat", "\"md_mod\":1");
        // Neither the domain refresh nor initDone may cause a second start event.
        assertEquals(1, count("kisses_basic_start", "\"start_type\":0"));
    }

    @Test
    public void aPushOpeningTheAppIsHandledWhenTheEngineIsReadyAndOneWithoutTaskIsAnError() throws Exception {
        // Launching with a push payload must give start_type 2 and first_start 0.
        ActivityController<GamesActivity> screen = TestApp.launch(new Intent().putExtra("payload", "{\"task_id\":\"t2\"}"));
        GamesActivity activity = screen.get();
        await("kisses_basic_start", "\"first_start\":0,\"start_type\":2");
        call(activity, "initDone", null);
        // The push's task id reaches the engine once initDone has run.
        awaitSent(1, "satellitePushMessageClicked", "t2");
        awaitTracked("kisses_push_click", "t2");
        // A payload with a proto_id but no task_id is tracked as a push error carrying that proto
        // id.
        screen.newIntent(new Intent().putExtra("payload", "{\"proto_id\":\"p3\"}"));
        awaitTracked("kisses_push_error", "p3");
    }

    /** In a process of its own: ProcessLifecycleOwner follows the activities of the first application only. */
    @Test
    @Config(instrumentedPackages = "androidx.lifecycle")
    public void theProcessGoesToTheBackgroundAndBackAndThePlayerFollowsTheScreen() throws Exception {
        ActivityController<GamesActivity> screen = TestApp.launch(null);
        // The app start event carries mod 0 here and mod 1 after the return to the foreground.
        await("\"md_eid\":\"kisses_app_start\"", "\"mod\":\"0\""); // auto-track is on
        // An event that waits for a batch: stored, then sent as the app goes to the background.
        call(screen.get(), "trackData", "{\"event_id\":\"game_level_end\",\"param\":\"{\\\"etype\\\":\\\"game\\\",\\\"isRealTime\\\":false}\"}");
        // One down event, reused to check whether the screen accepts touches in each state.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0);
        assertTrue(screen.get().onTouchEvent(touch));
        // The event is not real-time, so nothing has been posted yet.
        assertEquals(0, count("game_level_end"));
        screen.pause().stop();
        // Idles the main looper for a second so the process lifecycle's delayed switch to the
        // background is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // In the background the screen rejects touches.
        assertFalse(screen.get().onTouchEvent(touch));
        assertTrue(BackgroundState.inBackground);
        // Going to the background posts both end events and the stored game event.
        await("kisses_basic_end");
        await("kisses_app_end");
        await("game_level_end");
        screen.start().resume();
        assertFalse(BackgroundState.inBackground);
        assertTrue(screen.get().onTouchEvent(touch));
        // The return to the foreground is a start with start_type 1, posted exactly once.
        await("kisses_basic_start", "\"first_start\":0,\"start_type\":1");
        assertEquals(1, count("kisses_basic_start", "\"start_type\":1"));
        await("\"md_eid\":\"kisses_app_start\"", "\"mod\":\"1\"");
        // Only one app end is posted over the whole cycle.
        assertEquals(1, count("kisses_app_end"));
        screen.pause().stop().destroy();
        // Destroying the screen must leave no billing purchase listener.
        assertNull(GpBillingManager.INSTANCE.getPurchaseListener());
    }
}
