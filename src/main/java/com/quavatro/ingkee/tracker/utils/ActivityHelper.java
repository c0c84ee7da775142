/*
 * Singleton wrapper around AppStateMonitor. initIfNeed finds an Application in one of three ways:
 * the context itself, its application context, or a reflective call. It passes that Application to
 * AppStateMonitor's init. isBackground then reads the monitor's background flag.
 */
package com.quavatro.ingkee.tracker.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.quavatro.ingkee.logger.IKLog;

import app.lifecycle.AppStateMonitor;

public class ActivityHelper {
    private static final ActivityHelper sInstance = new ActivityHelper();
    private static final String TAG = "ActivityHelper";

    public static ActivityHelper getInstance() {
        return sInstance;
    }

    private ActivityHelper() {
    }

    public void initIfNeed(Context context) {
        if (context instanceof Application) {
            AppStateMonitor.instance.init((Application) context);
        } else if (context != null && context.getApplicationContext() instanceof Application) {
            AppStateMonitor.instance.init((Application) context.getApplicationContext());
        } else {
            // This is the last resort when the context is null or gives no Application; if
            // reflection also fails, the monitor is not initialized here.
            Application application = getApplication();
            if (application != null) {
                AppStateMonitor.instance.init(application);
            }
        }
    }

    /**
     * 判断app是否在后台
     */
    public boolean isBackground() {
        // Reads the monitor's flag directly, so it reflects app state only after the monitor has
        // been initialized.
        return AppStateMonitor.instance.isBackground;
    }

    @SuppressLint("PrivateApi")
    private Application getApplication() {
        try {
            // ActivityThread.currentApplication is a static method, hence the null receiver; any
            // failure is logged and turned into null.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null, (Object[]) null);
        } catch (Throwable throwable) {
            IKLog.e(TAG, "\u65e0\u6cd5\u901a\u8fc7\u53cd\u5c04\u83b7\u53d6Application", new Object[0]);
        }
        return null;
    }
}
