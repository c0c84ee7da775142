/*
 * Static network helpers plus shared static state: an active-connection check, a service-state
 * test for a connected NR cell, and a telephony listener that stores the latest override network
 * type in displayNetworkType for other code to read.
 */
package app.atom.id.base.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Network checks for AtomManager.refreshNetworkState.
 */
public class AtomNetworkUtils {
    /** Set while a DisplayInfoListener is registered. */
    public static final AtomicBoolean listening = new AtomicBoolean(false);
    /** The last TelephonyDisplayInfo override network type seen (2, 3, 4 mean 5G). */
    public static volatile int displayNetworkType;

    public static boolean isNetworkActive(Context context) {
        // Without the network-state permission the answer is false, and the connectivity service
        // is never queried.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the LTE connection is anchored to a connected 5G (NR) cell. */
    public static boolean isNR(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            ServiceState state = tm == null ? null : tm.getServiceState();
            // This matches on the text form of the service state. A null manager, a null state or
            // any throwable gives false.
            return state != null && state.toString().contains("nrState=CONNECTED");
        } catch (Throwable e) {
            return false;
        }
    }

    public static class DisplayInfoListener extends PhoneStateListener {
        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
            // Each display-info change overwrites the field, so readers see only the most recent
            // value.
            displayNetworkType = info.getOverrideNetworkType();
        }
    }
}
