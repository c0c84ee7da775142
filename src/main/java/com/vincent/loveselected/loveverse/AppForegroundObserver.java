/*
 * Reacts to the process moving between foreground and background by setting
 * BackgroundState.inBackground and sending TrackBasicStart or TrackBasicEnd. The hasStartedBefore
 * flag lives on the application rather than here, so its value holds between the two callbacks.
 */
package com.vincent.loveselected.loveverse;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.lovetigresse.verse.model.track.TrackBasicEnd;
import com.pridalin.lovetigresse.verse.model.track.TrackBasicStart;

import app.common.base.support.json.BackgroundState;

/**
 * Tracks foreground and background transitions for the whole process.
 */
public final class AppForegroundObserver implements DefaultLifecycleObserver {

    public final KsApplication application;

    public AppForegroundObserver(KsApplication application) {
        this.application = application;
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        // The flag is written before anything is sent, so it is already current when the track
        // goes out.
        BackgroundState.inBackground = false;
        IKLog.i("KsApplication", "OnAppForeground", new Object[0]);
        // The first ON_START after launch sends no TrackBasicStart, while every ON_STOP sends
        // TrackBasicEnd.
        if (this.application.hasStartedBefore) {
            IKLog.i("KsApplication", "TrackBasicStart", new Object[0]);
            new TrackBasicStart(0, 1).sendTrack();
        }
        // Setting it after the check, not before, is what lets the first pass see false; every
        // later onStart sees true.
        this.application.hasStartedBefore = true;
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        BackgroundState.inBackground = true;
        IKLog.i("KsApplication", "onAppBackground", new Object[0]);
        new TrackBasicEnd().sendTrack();
    }
}
