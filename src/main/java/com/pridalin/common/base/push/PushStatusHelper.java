package com.pridalin.common.base.push;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.app.NotificationManagerCompat;

import app.web.ServiceUtils;

/**
 * The device state that goes with a push arrival: whether the app is on Wi-Fi and may show notifications.
 */
public final class PushStatusHelper {
    /** False until the app has set its context. */
    public static boolean isWifiConnected() {
        Context context = ServiceUtils.appContext;
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
