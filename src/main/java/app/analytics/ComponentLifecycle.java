/*
 * Base class for the components that ComponentRegistry drives. Each hook only logs its name with
 * the concrete class name, so subclasses call super first to keep that trace, and override only
 * the hooks they need. onLogout logs at warn level.
 */
package app.analytics;

import android.app.Application;

import com.quavatro.ingkee.logger.IKLog;

import kotlin.jvm.internal.Intrinsics;

public abstract class ComponentLifecycle {
    public void onAppCreate(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        IKLog.i("ComponentsLifeCycle", Intrinsics.stringPlus("onAppCreate ", getClass().getName()), new Object[0]);
    }

    public void onAppReady(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        IKLog.i("ComponentsLifeCycle", Intrinsics.stringPlus("onAppReady ", getClass().getName()), new Object[0]);
    }

    /**
     * j is a user id; on logout it is the uid captured before the session was cleared.
     */
    public void onLogin(long j) {
        IKLog.i("ComponentsLifeCycle", Intrinsics.stringPlus("onLogin ", getClass().getName()), new Object[0]);
    }

    public void onLogout(long j) {
        IKLog.w("ComponentsLifeCycle", Intrinsics.stringPlus("onLogout ", getClass().getName()), new Object[0]);
    }
}
