package com.pridalin.core.manager;

import android.content.Context;

import androidx.lifecycle.Lifecycle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import f.f.b.e.a;
import f.f.b.f.a.a.b;
import f.f.b.f.a.a.g_2;
import f.f.b.f.a.a.s;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InAppUpdateManager implements LifecycleObserver {

    public b updateInfo;
    public final AtomicBoolean created;
    public boolean resumed;

    public final FragmentActivity activity;

    public InAppUpdateManager(FragmentActivity activity) {
        this.activity = activity;
        this.created = new AtomicBoolean(false);
        activity.c_3.a(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public final void onCreate() {
        // compareAndSet lets the setup run only once, even if ON_CREATE arrives again.
        if (this.created.compareAndSet(false, true)) {
            Context context = this.activity;
            s component;
            // The shared component is built lazily under the class lock so only one is ever made.
            // It uses the application context, falling back to the activity only when that is
            // null.
            synchronized (a.class) {
                if (a.a_4 == null) {
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext != null) {
                        context = applicationContext;
                    }
                    g_2 moduleInstance = new g_2(context);
                    a.h(moduleInstance, g_2.class);
                    a.a_4 = new s(moduleInstance);
                }

                component = a.a_4;
            }
            this.updateInfo = component.f_4.a();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onResume() {
        boolean previousResumed = this.resumed;
        this.resumed = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
    }
}
