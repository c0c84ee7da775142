package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells foreground from background by counting started activities: the app is in the background
 * until its first activity starts and again once the last one stops.
 */
public final class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    public static final AppStateMonitor instance = new AppStateMonitor();

    public final CopyOnWriteArrayList<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    public volatile boolean isBackground = true;
    private Application application;
    /** Activities started and not yet stopped; static, so that the main screen can log it by reflection. */
    private static int foregroundCount;

    /** Only the first call registers. */
    public synchronized void init(Application app) {
        if (application == null) {
            application = app;
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (foregroundCount++ == 0) {
            isBackground = false;
            for (AppStateListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (foregroundCount > 0 && --foregroundCount == 0) {
            isBackground = true;
            for (AppStateListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
