/*
 * Drives activities, fragments, a dialog, a popup window and custom components through their
 * lifecycles and clicks, then reads back what the behavior plugin queued. Each test starts the APM
 * with its own BehaviorPlugin in @Before and resets it in @After, and every assertion reads that
 * plugin's EventQueue through names() and single(). Tests call settle() between steps so the
 * delayed click scan on the main looper and the work handed to the background executor have both
 * run. Events of a child (a fragment, a click, a dialog) point at their parent through scene ids,
 * and most assertions check that link.
 */
package com.wellara.behaviortrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import apm.behavior.BehaviorPlugin;
import apm.behavior.EventQueue;
import com.galleza.common.apm.apmcore.ApmTestApp;
import com.wellara.behaviortrace.models.*;
import com.wellara.behaviortrace.traces.CustomSubComponentOwner;
import trace.behavior.ClassNameProvider;
import trace.behavior.DialogTracker;
import trace.behavior.PopupTracker;

import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BehaviorTraceTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own plugin and therefore
     * its own queue.
     */
    private final BehaviorPlugin plugin = new BehaviorPlugin(false, 1);
    /**
     * Read when the instance is built, before start() registers the plugin. The cast assumes the
     * pool's value is an EventQueue, whose queue list the helpers below scan.
     */
    private final EventQueue queue = (EventQueue) plugin.eventsPool.getValue();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Minimal activity whose only view is a button labelled "OK", giving the click and popup tests
     * a known target and a known view text.
     */
    public static class Page extends FragmentActivity {
        /**
         * Package-private so tests can click it directly and use it as a popup anchor.
         */
        Button ok;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            ok = new Button(this);
            ok.setText("OK");
            root.addView(ok);
            setContentView(root);
        }
    }

    /**
     * An activity that owns custom sub-components. It only keeps the observers the tracer
     * registers, so the test can fire component lifecycle callbacks itself by walking the list.
     */
    public static class ComposedPage extends Page implements CustomSubComponentOwner {
        /**
         * If tracing never calls addObserver, this stays empty and the test's callbacks reach no
         * one, so the Custom events assertion fails.
         */
        final List<Observer> observers = new ArrayList<>();

        @Override
        public void addObserver(Observer observer) {
            observers.add(observer);
        }

        @Override
        public void removeObserver(Observer observer) {
            observers.remove(observer);
        }
    }

    /**
     * A dialog that names itself through ClassNameProvider. The dialog test expects the scene name
     * "Loading" rather than the Java class name, which shows the tracer takes the provided name.
     */
    static class Loading extends Dialog implements ClassNameProvider {
        Loading(Context context) {
            super(context);
        }

        @Override
        public String getClassName() {
            return "Loading";
        }
    }

    // Records the thread that gives it its accessibility delegate
    static class Probe extends View {
        /**
         * Stays null until something sets an accessibility delegate on the view. The click test
         * compares it with the main looper's thread.
         */
        Thread delegateSetter;

        Probe(Context context) {
            super(context);
        }

        @Override
        public void setAccessibilityDelegate(AccessibilityDelegate delegate) {
            delegateSetter = Thread.currentThread();
            super.setAccessibilityDelegate(delegate);
        }
    }

    // As ApmInitializer registers BehaviorPlugin when its settings enable it; its start begins tracing
    @Before
    public void start() {
        // The singleton map hands the APM only this plugin instance, so events from this test land
        // in the queue read above.
        ApmTestApp.INSTANCE.start(app, new OkHttpClient(), Collections.singletonMap(BehaviorPlugin.class, plugin));
    }

    @After
    public void stop() {
        // Undoes start() so the next test's start registers its fresh plugin rather than finding
        // the old one in place.
        ApmTestApp.INSTANCE.reset();
    }

    // Runs the main looper (the first click scan waits 500 ms) and the background executor until both are idle
    private static void settle() throws Exception {
        // Three rounds: each advances the main looper by 500 ms and then blocks on get() until a
        // no-op task has run on the background executor. Repeating lets work that one side posts
        // to the other also be processed.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            BehaviorTrace.INSTANCE.getBackgroundExecutor().submit(() -> { }).get();
        }
    }

    /**
     * Simple class names of queued events in queue order, kept only when they start with the
     * prefix. An empty prefix keeps them all, as the activity test uses.
     */
    private List<String> names(String prefix) {
        return queue.queue.stream().map(e -> e.getClass().getSimpleName())
                .filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Fails unless exactly one queued event is of the type (isInstance also counts subclasses),
     * using the type's simple name as the message, and returns that event cast.
     */
    private <T extends Event> T single(Class<T> type) {
        List<Event> found = queue.queue.stream().filter(type::isInstance).collect(Collectors.toList());
        assertEquals(type.getSimpleName(), 1, found.size());
        return type.cast(found.get(0));
    }

    @Test
    public void tracesAnActivityFromCreateToDestroy() {
        // setup() runs create, start and resume. The expected list has no start or stop events, so
        // only create, resume, pause and destroy are traced, after the AppLaunchEvent.
        Robolectric.buildActivity(Page.class).setup().pause().stop().destroy();

        assertEquals(Arrays.asList("AppLaunchEvent", "ActivityCreateEvent", "ActivityResumeEvent", "ActivityPauseEvent",
                "ActivityDestroyEvent"), names(""));
        // The launch event's scene id serves as the session id that later events carry, as the
        // last assertion checks.
        long session = single(AppLaunchEvent.class).getSceneId();
        ActivityDestroyEvent destroyed = single(ActivityDestroyEvent.class);
        assertEquals(Page.class.getName(), destroyed.getSceneName());
        // Create and destroy of one activity share a scene id, which is how the two are paired.
        assertEquals(single(ActivityCreateEvent.class).getSceneId(), destroyed.getSceneId());
        assertEquals(session, destroyed.getSessionId());
    }

    @Test
    public void tracesAFragmentInItsActivity() throws Exception {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        FragmentManager manager = page.getSupportFragmentManager();
        Fragment fragment = new Fragment();
        // commitNow runs the transaction at once, so the fragment reaches its lifecycle before
        // settle() runs.
        manager.beginTransaction().add(android.R.id.content, fragment, "f").commitNow();
        settle();
        manager.beginTransaction().remove(fragment).commitNow();
        settle();

        assertEquals(Arrays.asList("FragmentCreateEvent", "FragmentResumeEvent", "FragmentPauseEvent", "FragmentDestroyEvent"),
                names("Fragment"));
        FragmentDestroyEvent destroyed = single(FragmentDestroyEvent.class);
        assertEquals(Fragment.class.getName(), destroyed.getSceneName());
        // The parent scene id comes back boxed; the cast to long picks assertEquals(long, long)
        // instead of comparing a Long with a long as objects.
        assertEquals(single(ActivityCreateEvent.class).getSceneId(), (long) destroyed.getParentSceneId());
        assertEquals(Page.class.getName(), destroyed.getParentSceneName());
    }

    @Test
    public void tracesAChildFragmentUnderItsParentFragment() throws Exception {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        Fragment parent = new Fragment();
        page.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent, "parent").commitNow();
        settle();
        // The child is added by tag with no container view, under the parent's child fragment
        // manager.
        parent.getChildFragmentManager().beginTransaction().add(new Fragment(), "child").commitNow();
        settle();

        List<FragmentCreateEvent> created = queue.queue.stream().filter(FragmentCreateEvent.class::isInstance)
                .map(FragmentCreateEvent.class::cast).collect(Collectors.toList());
        assertEquals(2, created.size());
        // The parent is created first, so the second create event must name the first one's scene
        // id as its parent.
        assertEquals(created.get(0).getSceneId(), (long) created.get(1).getParentSceneId());
        assertEquals(Fragment.class.getName(), created.get(1).getParentSceneName());
    }

    // Also the SDK surface other parts use: DialogTracker, as LoadingDialog calls it, and ClassNameProvider
    @Test
    public void tracesADialogReportedToDialogTracker() throws Exception {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        Loading dialog = new Loading(page);
        Button retry = new Button(page);
        dialog.setContentView(retry);
        dialog.show();
        // Reported by hand after show(), as LoadingDialog does, since the dialog is not traced by
        // itself. The settle() that follows lets the click scan reach the dialog's views before
        // the click.
        DialogTracker.onDialogShown(dialog);
        settle();
        retry.performClick();
        settle();
        dialog.dismiss();
        DialogTracker.onDialogDismissed(dialog);

        DialogShowEvent shown = single(DialogShowEvent.class);
        DialogDismissEvent dismissed = single(DialogDismissEvent.class);
        assertEquals("Loading", shown.getSceneName());
        assertEquals(Page.class.getName(), shown.getParentSceneName());
        assertEquals(shown.getSceneId(), dismissed.getSceneId());
        // The click on the dialog's button is parented to the dialog scene, not to the activity.
        assertEquals(shown.getSceneId(), (long) single(ClickEvent.class).getParentSceneId());
    }

    @Test
    public void tracesAPopupWindowReportedToPopupTracker() throws Exception {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        TextView content = new TextView(page);
        PopupWindow popup = new PopupWindow(content, 100, 100);
        popup.showAsDropDown(page.ok);
        // The popup, its anchor and the show time, passed straight to every registered listener,
        // as PopupTracker would on a real show.
        PopupTracker.PopupWindowAndAnchor shown = new PopupTracker.PopupWindowAndAnchor(popup, page.ok, System.currentTimeMillis());
        PopupTracker.listeners.forEach(l -> l.onPopupShown(shown));
        settle();
        content.performClick();
        settle();
        popup.dismiss();
        PopupTracker.listeners.forEach(l -> l.onPopupHidden(shown));

        PopupWindowShowEvent show = single(PopupWindowShowEvent.class);
        assertEquals(PopupWindow.class.getName(), show.getSceneName());
        assertEquals(Page.class.getName(), show.getParentSceneName());
        assertEquals(show.getSceneId(), single(PopupWindowDismissEvent.class).getSceneId());
        // A click's scene name is the clicked view's class, here the popup's TextView content.
        assertEquals(TextView.class.getName(), single(ClickEvent.class).getSceneName());
    }

    @Test
    public void capturesAClickInTheActivity() throws Exception {
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        Probe probe = new Probe(page);
        ((ViewGroup) page.ok.getParent()).addView(probe);
        settle();
        page.ok.performClick();
        settle();

        // The scan wraps views on the main thread, which alone may touch them
        assertSame(Looper.getMainLooper().getThread(), probe.delegateSetter);
        ClickEvent click = single(ClickEvent.class);
        assertEquals("OK", click.getClickInfo().getViewText());
        assertEquals(Button.class.getName(), click.getSceneName());
        assertEquals(Page.class.getName(), click.getParentSceneName());
    }

    @Test
    public void tracesCustomComponentsAndTheirClicks() throws Exception {
        ComposedPage page = Robolectric.buildActivity(ComposedPage.class).setup().get();
        View root = (View) page.ok.getParent();
        // The component's view is the activity's root layout, so the OK button lies inside it and
        // its click is parented to the component rather than to the activity.
        CustomSubComponentOwner.CustomComponent card = () -> root;
        page.observers.forEach(o -> o.onComponentCreated(card));
        page.observers.forEach(o -> o.onComponentResumed(card));
        settle();
        page.ok.performClick();
        settle();
        page.observers.forEach(o -> o.onComponentPaused(card));
        page.observers.forEach(o -> o.onComponentDestroyed(card));

        assertEquals(Arrays.asList("CustomCreateEvent", "CustomResumeEvent", "CustomPauseEvent", "CustomDestroyEvent"),
                names("Custom"));
        CustomCreateEvent created = single(CustomCreateEvent.class);
        assertEquals(ComposedPage.class.getName(), created.getParentSceneName());
        ClickEvent click = single(ClickEvent.class);
        // Both the id and the name of the click's parent come from the component's create event.
        assertEquals(created.getSceneId(), (long) click.getParentSceneId());
        assertEquals(created.getSceneName(), click.getParentSceneName());
    }
}
