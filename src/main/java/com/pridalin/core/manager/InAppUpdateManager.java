/*
 * Ties a Play in-app update client to a FragmentActivity's lifecycle: the constructor registers
 * this object as an observer, and the first ON_CREATE builds the AppUpdateManager into updateInfo.
 * The resume handler only sets the resumed flag, and the destroy handler does nothing.
 */
package com.pridalin.core.manager;

import androidx.lifecycle.Lifecycle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InAppUpdateManager implements LifecycleObserver {

    /**
     * Null until the first ON_CREATE event arrives.
     */
    public AppUpdateManager updateInfo;
    public final AtomicBoolean created;
    public boolean resumed;

    public final FragmentActivity activity;

    public InAppUpdateManager(FragmentActivity activity) {
        this.activity = activity;
        this.created = new AtomicBoolean(false);
        activity.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public final void onCreate() {
        // compareAndSet lets only the first ON_CREATE create the client, so a repeated create
        // event keeps the same instance.
        if (this.created.compareAndSet(false, true)) {
            this.updateInfo = AppUpdateManagerFactory.create(this.activity);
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
