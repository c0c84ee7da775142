/*
 * Refreshes the push connection configuration when Android reports a connectivity change. register
 * installs a broadcast receiver for the connectivity action. The receiver asks PushServiceManager
 * to refresh only when the network is up and no refresh request is already running.
 */
package com.wellara.luban.comm.adapter.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.Keep;

import com.quavatro.ingkee.logger.IKLog;

import pushcore.client.manager.PushServiceManager;
import pushcore.conn.net.util.NetworkUtils;

public class ConnConfigAutoRefresh {
    /**
     * Set before the receiver is registered, so any later register call returns early; nothing in
     * this class resets it.
     */
    public static boolean registered = false;

    // Registers the connectivity receiver only once per process
    public static void register(Context context) {
        if (registered) return;
        registered = true;
        IntentFilter fl = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Integer.MAX_VALUE is the highest priority a filter can carry, which places this receiver
        // ahead of lower-priority receivers of the broadcast.
        fl.setPriority(Integer.MAX_VALUE);
        context.registerReceiver(new NetworkChangeReceiver(), fl);
    }

    @Keep
    public static class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean isOnline = NetworkUtils.isNetworkAvailable(true);
                boolean isRequesting = PushServiceManager.getInstance().isRequesting();
                // Offline changes are ignored, and the isRequesting check keeps a burst of
                // broadcasts from starting overlapping refreshes.
                if (isOnline && !isRequesting) {
                    IKLog.i("ConnConfigAutoRefresh", "network change, refresh conn config once");
                    PushServiceManager.getInstance().refreshConnConfig(null);
                }
            }
        }
    }
}
