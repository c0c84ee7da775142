/*
 * Calls JsBridge.call with three commands while the test is registered on the default EventBus. It
 * then checks that only the recognised command posted a MessageEvent, and that the event carries
 * the call's argument as its data.
 */
package app.agent.web;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.webkit.WebView;

import app.net.event.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsBridgeTest {
    /**
     * Filled by onEvent on the posting thread. The asserts read it only after unregistering, so
     * nothing is added to it while they run.
     */
    private final List<MessageEvent<?>> events = new ArrayList<>();

    @Subscribe
    public void onEvent(MessageEvent<?> event) {
        events.add(event);
    }

    @Test
    public void paypalResultPostsItsDataAndOtherCommandsPostNothing() {
        EventBus.getDefault().register(this);
        JsBridge bridge = new JsBridge(new WebView(RuntimeEnvironment.getApplication()));
        bridge.call("paypalResult", "order-token");
        bridge.call("unknown", "x");
        bridge.call("", "x");
        EventBus.getDefault().unregister(this);
        // Only one event arrives: the unknown name and the empty name must post nothing.
        assertEquals(1, events.size());
        assertEquals(1118482, events.get(0).code);
        assertEquals("order-token", events.get(0).data);
    }
}
