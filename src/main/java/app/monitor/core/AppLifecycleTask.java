package app.monitor.core;

import com.galleza.common.apm.apmcore.managers.AppLifecycleManager;

import androidx.lifecycle.ProcessLifecycleOwner;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runnable that adds the lifecycle manager as an observer of the process lifecycle when run; the manager must be non-null.
 */
public final class AppLifecycleTask implements Runnable {
    public final AppLifecycleManager $manager;

    public AppLifecycleTask(AppLifecycleManager appLifecycleManager) {
        this.$manager = appLifecycleManager;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppLifecycleManager manager = this.$manager;
        AppLifecycleManager appLifecycleManager = AppLifecycleManager.INSTANCE;
        Intrinsics.checkNotNullParameter(manager, "this$0");
        ProcessLifecycleOwner.get().getLifecycle().addObserver(manager);
    }
}
