/*
 * Stand-in for Play in-app update's factory (com.google.android.play.core:app-update), which no registry here
 * serves. With no Play Store behind it, the manager it builds has nothing to offer.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager() {
        };
    }
}
