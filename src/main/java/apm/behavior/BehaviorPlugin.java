/*
 * Connects the behavior-trace library to the APM plugin lifecycle. onStart registers an
 * ActivityLifeTrace on the application and routes dispatched events into this plugin's listener.
 * The listener filters events by the scene whitelist and appends them to a lazily built
 * EventQueue, and the BehaviorEventsReporter built over that same queue is started alongside.
 * onConfig replaces the whitelist with the config's scene names and calls stop() unless the
 * allowed report types include "USERINFO". onStop reverses onStart: it tears down per-activity
 * traces, unregisters callbacks, clears the dispatcher listeners, removes the main-thread idle
 * handler and stops the reporter. State is shared through the static references in BehaviorTrace
 * and EventDispatcher.listeners, so a new onStart replaces whatever trace an earlier one
 * registered.
 */
package apm.behavior;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.MessageQueue;
import android.util.Log;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;
import com.galleza.common.apm.apmcore.baseplugins.behavior.BehaviorEventsReporter;
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager;
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmConfig;
import com.galleza.common.apm.apmcore.model.reportnetwork.BehaviorScene;
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse;
import com.galleza.common.apm.apmcore.model.reportnetwork.SubType;
import com.wellara.behaviortrace.BehaviorTrace;
import com.wellara.behaviortrace.models.Event;
import com.wellara.behaviortrace.traces.MainThreadIdleMonitor;
import com.wellara.behaviortrace.traces.activity.ActivityLifeTrace;
import com.quavatro.ingkee.logger.IKLog;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.monitor.core.PrinterLogType;
import app.apm.util.ApmUtils;
import trace.behavior.ClickTrackingDelegate;
import trace.behavior.EventDispatcher;
import app.trace.component.ComponentClickTracker;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicReference;

/**
 * APM行为追踪库接入
 */
public final class BehaviorPlugin extends BasePlugin {
    /**
     * Passed unchanged as the second argument of the ActivityLifeTrace built in onStart.
     */
    public final boolean traceEnabled;
    /**
     * Lazy EventQueue, created on first use and shared by the event listener and the reporter, so
     * both work on the same deque.
     */
    public final kotlin.Lazy eventsPool;
    /**
     * Null until the first onConfig, which means every event is accepted; afterwards it holds the
     * configured scene names.
     */
    public final AtomicReference<List<String>> whitelist;
    public final kotlin.jvm.functions.Function1<Event, Unit> eventListener;
    /**
     * Built over the same EventQueue instance; calling getValue here in onStart or onStop also
     * forces the queue to be created.
     */
    public final kotlin.Lazy reporter;

    public static final BehaviorPlugin Companion = null;
    public static final PrinterLogType logger = new PrinterLogType("BehaviorPlugin");

    // Bit 0 of defaults selects the default value (true) for traceEnabled.
    public BehaviorPlugin(boolean traceEnabled, int defaults) {
        // Example: defaults 1 gives true even when traceEnabled is false; defaults 0 uses the
        // argument as passed.
        boolean enabled = (defaults & 1) != 0 ? true : traceEnabled;
        this.traceEnabled = enabled;
        // With these arguments, a batch is attempted from the 20th queued event, the queue is
        // capped at 500 with the oldest events dropped first, and each batch holds at most 50
        // events.
        this.eventsPool = LazyKt.lazy(() -> new EventQueue(20, 500, 50));
        this.whitelist = new AtomicReference<>();
        // Queues the events of the whitelisted scenes (and their child scenes); all of them until a
        // config has set the whitelist.
        this.eventListener = event -> {
            List<String> scenes = whitelist.get();
            // Matches either the event's own scene or its parent scene. Example: whitelist ["A"]
            // and an event in scene "B" with parent "A" is queued. An empty whitelist set by
            // onConfig rejects every event.
            if (scenes == null || scenes.contains(event.getSceneName()) || scenes.contains(event.getParentSceneName())) {
                IKLog.d("APM_BEHAVIOR", "New Behavior Event: " + event);
                ((EventQueue) eventsPool.getValue()).add(event);
            }
            return Unit.INSTANCE;
        };
        this.reporter = LazyKt.lazy(() -> new BehaviorEventsReporter((EventQueue) eventsPool.getValue()));
    }

    public BehaviorPlugin() {
        // Bit 0 is set, so the no-argument plugin always has traceEnabled true.
        this(false, 1);
    }

    @Override
    public void onConfig(ConfigResponse config) {
        // Stays null when the config, its apm part or its scene list is missing; it then becomes
        // an empty list, which makes the listener drop all events.
        Collection sceneNames = null;
        if (config != null) {
            ApmConfig apm = config.getApm();
            if (apm != null) {
                Iterable behaviorScenes = apm.getBehaviorScenes();
                if (behaviorScenes != null) {
                    sceneNames = new ArrayList<>();
                    for (BehaviorScene it : (Iterable<BehaviorScene>) behaviorScenes) {
                        sceneNames.add(it.getSceneName());
                    }
                }
            }
        }
        if (sceneNames == null) {
            sceneNames = Collections.emptyList();
        }
        IKLog.d("APM_BEHAVIOR", "Behavior events: " + sceneNames);
        ((AtomicReference) this.whitelist).set(sceneNames);
        ApmUtils.printApmLog(ApmLogPrinterManager.INSTANCE, logger, "用户行为追踪白名单 -> " + sceneNames, false);

        // Becomes true only when some allowed report type is "USERINFO"; in that case tracking
        // stays on.
        boolean disallow = false;
        if (config != null) {
            ApmConfig apm1 = config.getApm();
            if (apm1 != null) {
                List<SubType> tyes = apm1.getAllowedReportTypes();
                if (tyes != null && tyes.size() > 0) {
                    for (SubType subType : tyes) {
                        if ("USERINFO".equals(subType.getType())) {
                            disallow = true;
                            break;
                        }
                    }
                }
            }
        }

        // A null config, a missing apm part, or an empty or null type list also reach this branch
        // and stop the plugin.
        if (disallow == false) {
            stop();

            IKLog.d("APM", "Close Behavior");
            ApmUtils.printApmLog(ApmLogPrinterManager.INSTANCE, logger, "关闭用户行为追踪", false);
        } else {
            ApmUtils.printApmLog(ApmLogPrinterManager.INSTANCE, logger, "开启用户行为追踪", false);
        }
    }

    @Override
    public void init(Application application) {
        IKLog.d("APM_BEHAVIOR", "用户行为插件初始化");
    }

    /**
     * Start tracking
     */
    @Override
    public void onStart() {
        Application application = IKApm.INSTANCE.getApplication();
        // Skips re-registration when the library already reports activity tracing. The reporter is
        // still started below in that case.
        if (!BehaviorTrace.isActivityTracing() && application != null) {
            List listeners = Collections.singletonList(this.eventListener);
            boolean traceEnabled = this.traceEnabled;
            AtomicReference<ActivityLifeTrace> traceRef = BehaviorTrace.activityLifeTraceRef;
            // The previous trace is unregistered from the application stored with it before it is
            // replaced, so lifecycle callbacks are not delivered to two traces.
            ActivityLifeTrace oldTrace = traceRef.get();
            if (oldTrace != null) {
                Application oldApplication = BehaviorTrace.applicationRef.get();
                if (oldApplication != null) {
                    oldApplication.unregisterActivityLifecycleCallbacks(oldTrace);
                }
            }
            // The listeners are replaced rather than appended to, so only this plugin's listener
            // receives dispatched events.
            LinkedBlockingDeque dispatcherListeners = EventDispatcher.listeners;
            dispatcherListeners.clear();
            dispatcherListeners.addAll(listeners);
            ExecutorService executor = BehaviorTrace.INSTANCE.getBackgroundExecutor();
            ActivityLifeTrace newTrace = new ActivityLifeTrace(executor, traceEnabled, false, false, true, true, false);
            traceRef.set(newTrace);
            application.registerActivityLifecycleCallbacks(newTrace);
            BehaviorTrace.applicationRef.set(application);
            MainThreadIdleMonitor monitor = MainThreadIdleMonitor.INSTANCE;
            MessageQueue queue;
            // Looper.getQueue exists only from API 23. Older releases use the monitor's own queue,
            // and if that is null no idle handler is added.
            if (Build.VERSION.SDK_INT >= 23) {
                queue = monitor.getLooper().getQueue();
                queue.addIdleHandler(monitor);
            } else {
                queue = monitor.getMessageQueue();
                if (queue != null) {
                    queue.addIdleHandler(monitor);
                }
            }
        }
        // Runs whether or not the trace was set up above.
        ApmUtils.tryStart((BehaviorEventsReporter) this.reporter.getValue());
    }

    /**
     * Stop tracking
     */
    @Override
    public void onStop() {
        // When no trace is active, only the listener, idle-handler and reporter teardown below
        // runs.
        ActivityLifeTrace trace = BehaviorTrace.activityLifeTraceRef.get();
        if (trace != null) {
            try {
                // Undoes the per-activity tracing: disposes fragment and dialog traces and
                // releases popup and custom-component trackers.
                for (Map.Entry<Activity, ActivityLifeTrace.ActivityTracesBundles> entry : trace.activityTraces.entrySet()) {
                    Activity activity = entry.getKey();
                    ActivityLifeTrace.ActivityTracesBundles record = entry.getValue();
                    record.getFragmentLifeTrace().dispose();
                    record.getDialogLifeTrace().dispose();
                    record.getPopupWindowLifeTrace().release();
                    ComponentClickTracker componentClickTracker = record.getCustomComponentLifeTrace();
                    if (componentClickTracker != null) {
                        componentClickTracker.release();
                    }
                    FragmentActivity hostActivity;
                    if (activity instanceof FragmentActivity) {
                        hostActivity = (FragmentActivity) activity;
                    } else {
                        hostActivity = null;
                    }
                    // Only a FragmentActivity has a support FragmentManager to unregister the
                    // fragment callback from.
                    if (hostActivity != null) {
                        FragmentManager manager = hostActivity.getSupportFragmentManager();
                        if (manager != null) {
                            manager.unregisterFragmentLifecycleCallbacks(record.getFragmentLifecycleCallback());
                        }
                    }
                    // Restores each click delegate recorded for the activity.
                    for (ClickTrackingDelegate delegate : record.getClickDelegates()) {
                        delegate.restoreDelegate();
                    }
                }
                // The clear is inside the try, so if any cleanup step throws, the map keeps its
                // entries. The steps after the catch still run.
                trace.activityTraces.clear();
            } catch (Throwable error) {
                Log.e("BEHAVIOR", "Clear activity error", error);
            }
            trace.completedActivities.clear();
            trace.getDisposables().clear();
            Application application = BehaviorTrace.applicationRef.get();
            if (application != null) {
                application.unregisterActivityLifecycleCallbacks(trace);
            }
            // Clearing the reference means the next onStart finds no old trace to unregister.
            BehaviorTrace.activityLifeTraceRef.set(null);
        }
        // Cleared even when no trace was active, so queued events no longer reach this plugin's
        // listener.
        EventDispatcher.listeners.clear();
        MainThreadIdleMonitor monitor = MainThreadIdleMonitor.INSTANCE;
        MessageQueue queue;
        // Mirrors the API-level split used in onStart so that the same queue drops the handler.
        if (Build.VERSION.SDK_INT >= 23) {
            queue = monitor.getLooper().getQueue();
            queue.removeIdleHandler(monitor);
        } else {
            queue = monitor.getMessageQueue();
            if (queue != null) {
                queue.removeIdleHandler(monitor);
            }
        }
        // Creates the reporter, and with it the queue, if onStart never ran.
        ApmUtils.tryStop((BehaviorEventsReporter) this.reporter.getValue());
    }

}
