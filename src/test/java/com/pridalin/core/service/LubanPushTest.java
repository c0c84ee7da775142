/*
 * Checks two entry points of push handling under Robolectric: the FCM messaging service and the
 * push-click activity. The first test starts the service twice with the same payload and then
 * calls handleIntent with only a message id. It compares the list MessageDispatcher recorded and
 * waits on TestCollector's local server for the tracking uploads. The second test builds the click
 * activity with and without a data extra, then checks ClickDispatcher's list and that both
 * activities finish.
 */
package com.pridalin.core.service;

import static com.quavatro.ingkee.TestCollector.await;
import static com.quavatro.ingkee.TestCollector.count;
import static com.quavatro.ingkee.TestCollector.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.quavatro.ingkee.TestCollector;
import com.quavatro.ingkee.tracker.Trackers;
import com.wellara.luban.comm.push.platform.inke.InkePushDispatcher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import shared.platform.sdk.comm.push.dispatch.activity.ClickDispatcher;
import shared.platform.sdk.comm.push.dispatch.message.MessageDispatcher;

/** The Luban push path: its FCM service and its push-click activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LubanPushTest {

    @Test
    public void eachMessageIsDispatchedAndANewPayloadTrackedOnce() throws Exception {
        // The tracker is set up once per process and shares one collector with the other tracker
        // tests, so this test only looks for its own p42 events.
        TestCollector.initTracker();
        String payload = "{\"proto_id\":\"p42\",\"taskid\":\"t42\"}";
        ServiceController<LoversFcmMessagingService> service =
                Robolectric.buildService(LoversFcmMessagingService.class, new Intent().putExtra("payload", payload)).create();
        // Two start commands carrying the same payload intent are sent. The payload is expected to
        // be dispatched both times, but the arrive event is expected to be uploaded only once.
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        // A message with an id but no payload is still dispatched, as "14: {}", and it leads to a
        // kisses_push_error upload that mentions handleIntent=.
        service.get().handleIntent(new Intent().putExtra("google.message_id", "m42"));

        // The whole list is compared in order. Each entry is the source, then ": ", then the JSON
        // that was dispatched.
        assertEquals(Arrays.asList("14: " + payload, "14: " + payload, "14: {}"), MessageDispatcher.dispatched);
        Trackers.getInstance().setEnable(true);
        // await returns the first upload that holds both strings, and event picks the arrive event
        // out of its JSON array body. The payload's taskid comes back as task_id, and source is
        // 14, the same prefix the dispatch used.
        JSONObject arrive = event(await("POST /track?", "kisses_push_arrive", "p42"), "kisses_push_arrive").getJSONObject("md_einfo");
        assertEquals("t42", arrive.getString("task_id"));
        assertEquals("14", arrive.getString("source"));
        await("POST /track?", "kisses_push_error", "handleIntent=");
        // After 300 ms any second arrive upload for p42 would have reached the collector, so a
        // count of 1 shows the repeated payload was not tracked again.
        TestCollector.sleep(300);
        assertEquals(1, count("kisses_push_arrive", "p42"));
    }

    @Test
    public void theClickActivityDispatchesItsDataThenFinishes() {
        // This intent has no data extra. The activity must still finish, and nothing is dispatched
        // for it.
        Activity empty = Robolectric.buildActivity(InkePushDispatcher.class, new Intent()).create().get();
        Activity clicked = Robolectric.buildActivity(InkePushDispatcher.class, new Intent().putExtra("data", "{\"id\":7}")).create().get();
        // Runs the work posted to the main looper before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // Only the intent with data produced an entry, prefixed with source 6.
        assertEquals(Collections.singletonList("6: {\"id\":7}"), ClickDispatcher.dispatched);
        assertTrue(empty.isFinishing() && clicked.isFinishing());
    }
}
