/*
 * Tests AutoTrackManager against TestCollector's server. setUp starts auto-tracking once per
 * process while an activity is in the foreground. The tests then check the app-start event and the
 * allow-list fetch, page enter and leave and background end events from the behavior monitor, the
 * heartbeat, the Base64 source info, and the ASMTracker click and dialog hooks. Uploads from every
 * test land in one list, so tests count the events already there and await the next one.
 */
package com.quavatro.ingkee.autotrack;

import static com.quavatro.ingkee.TestCollector.await;
import static com.quavatro.ingkee.TestCollector.count;
import static com.quavatro.ingkee.TestCollector.event;
import static com.quavatro.ingkee.TestCollector.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.util.Base64;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quavatro.ingkee.TestCollector;
import com.quavatro.ingkee.autotrack.monitor.utils.DialogHelper;
import com.quavatro.ingkee.tracker.Trackers;

import app.lifecycle.AppStateMonitor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoTrackManagerTest {

    /**
     * An empty activity whose class name serves as the page name to look for in uploads.
     */
    public static class HomeActivity extends Activity {
    }

    /** AutoTrackComponent.onAppReady's start, once per process, while an activity is in the foreground. */
    @Before
    public void setUp() {
        TestCollector.initTracker();
        // A null config means auto-tracking has not started yet in this process.
        if (AutoTrackManager.getInstance().getAutoTrackConfig() == null) {
            Activity activity = new Activity();
            // The activity is started before init and stopped after it, so the app counts as being
            // in the foreground during initAutoTrack.
            AppStateMonitor.instance.onActivityStarted(activity);
            AutoTrackConfig config = new AutoTrackConfig();
            config.biz = "kisses";
            config.configUrl = TestCollector.url("/autotrack");
            config.appid = "kisses";
            AutoTrackManager.getInstance().initAutoTrack(RuntimeEnvironment.getApplication(), config);
            AppStateMonitor.instance.onActivityStopped(activity);
            await("GET /autotrack?");
            // Waits 300 ms after the allow-list fetch is seen, giving its reply time to be handled
            // before the tests run.
            TestCollector.sleep(300);
        }
    }

    private static Application.ActivityLifecycleCallbacks monitor() {
        return (Application.ActivityLifecycleCallbacks) AutoTrackManager.getInstance().getBehaviorMonitor();
    }

    @Test
    public void startSendsAppStartAndFetchesTheAllowList() throws Exception {
        assertTrue(find("GET /autotrack?").contains("ik_appid="));
        // The start event is expected with mod 0 and first_start 1.
        JSONObject start = event(await("POST /track?", "\"md_eid\":\"kisses_app_start\"", "\"mod\":\"0\""), "kisses_app_start");
        assertEquals("1", start.getJSONObject("md_einfo").getString("first_start"));

        // The allow list from /autotrack holds ".*Activity", ".*Dialog" and "//.*". A plain Object
        // is not listed, so no upload may name java.lang.Object.
        Object notListed = new Object();
        DialogHelper.getInstance().showDialog(notListed);
        DialogHelper.getInstance().dismissDialog(notListed);
        TestCollector.sleep(300);
        assertNull(find("java.lang.Object"));
    }

    @Test
    public void pagesAndTheBackgroundAreSent() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).create().get();
        String page = HomeActivity.class.getName();
        // Calls the behavior monitor's lifecycle callbacks directly rather than driving the
        // activity.
        monitor().onActivityResumed(activity);
        await("POST /track?", "kisses_app_view_screen_in", page);
        monitor().onActivityPaused(activity);
        await("POST /track?", "kisses_app_view_screen_leave", page);

        // Earlier tests may already have sent app_end, so the next one is awaited by its count.
        int ends = count("kisses_app_end");
        AppStateMonitor.instance.onActivityStarted(activity);
        // A start followed by a stop puts the app in the background, which produces one more
        // app_end.
        AppStateMonitor.instance.onActivityStopped(activity);
        await(ends + 1, "POST /track?", "kisses_app_end");
    }

    @Test
    public void heartbeatCarriesTheCpuKind() throws Exception {
        // Counted first for the same reason as app_end: earlier heartbeats may already be
        // recorded.
        int beats = count("kisses_app_heartbeat");
        AutoTrackManager.getInstance().sendHeartBeat();
        String request = await(beats + 1, "POST /track?", "kisses_app_heartbeat");
        assertTrue(event(request, "kisses_app_heartbeat").getJSONObject("md_einfo").has("is64bit"));
    }

    @Test
    public void sourceInfoNamesTheAppTheUserAndThePage() throws Exception {
        // The source info is a Base64 (NO_WRAP) JSON object. uid 10001 comes from
        // TestCollector.Config.
        JSONObject info = new JSONObject(new String(Base64.decode(AutoTrackManager.getInstance().getSourceInfo(), Base64.NO_WRAP)));
        assertEquals("kisses", info.getString("appid"));
        assertEquals("10001", info.getString("uid"));
        assertTrue(info.has("page"));
    }

    @Test
    public void clickAndDialogHooksBecomeEvents() {
        Activity activity = Robolectric.buildActivity(HomeActivity.class).create().get();
        FrameLayout root = new FrameLayout(activity);
        Button button = new Button(activity);
        root.addView(button);
        activity.setContentView(root);
        // Routes the click listener through ASMTracker so each click reaches the click hook.
        button.setOnClickListener(ASMTracker::trackViewOnClick);
        button.performClick();
        button.performClick();
        Trackers.getInstance().setEnable(true);
        String request = await("POST /track?", "kisses_app_click", "/Button[0]|");
        // Two clicks were made, but the first upload holding the button path contains
        // kisses_app_click only once.
        assertEquals(request.indexOf("kisses_app_click"), request.lastIndexOf("kisses_app_click"));

        Dialog dialog = new Dialog(activity);
        // A Dialog's class name matches ".*Dialog", so its show and dismiss become screen in and
        // leave events.
        ASMTracker.trackDialogShow(dialog);
        await("POST /track?", "kisses_app_view_screen_in", "android.app.Dialog");
        ASMTracker.trackDialogDismiss(dialog);
        await("POST /track?", "kisses_app_view_screen_leave", "android.app.Dialog");
    }
}
