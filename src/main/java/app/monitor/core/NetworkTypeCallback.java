package app.monitor.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.galleza.common.apm.apmcore.managers.NetworkStateManager;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps NetworkStateManager.networkType current from connectivity callbacks.
 */
public final class NetworkTypeCallback extends ConnectivityManager.NetworkCallback {
    public final Context context;
    public final TelephonyManager telephonyManager;

    public NetworkTypeCallback(Context context, TelephonyManager telephonyManager) {
        this.context = context;
        this.telephonyManager = telephonyManager;
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        NetworkStateManager.NetworkType type;
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "networkCapabilities");
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Capability 12 is NET_CAPABILITY_INTERNET, and transports 1 and 0 are WIFI and CELLULAR;
        // any other transport is recorded as NoInternet.
        if (!networkCapabilities.hasCapability(12)) {
            type = NetworkStateManager.NetworkType.NoInternet;
        } else if (networkCapabilities.hasTransport(1)) {
            type = NetworkStateManager.NetworkType.WIFI;
        } else if (networkCapabilities.hasTransport(0)) {
            // The detailed data network type needs READ_PHONE_STATE; without it only Cellular is
            // recorded. A null TelephonyManager passes null to toNetworkType.
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == 0) {
                NetworkStateManager networkStateManager = NetworkStateManager.INSTANCE;
                TelephonyManager manager = this.telephonyManager;
                type = networkStateManager.toNetworkType(manager == null ? null : Integer.valueOf(manager.getDataNetworkType()));
            } else {
                type = NetworkStateManager.NetworkType.Cellular;
            }
        } else {
            type = NetworkStateManager.NetworkType.NoInternet;
        }
        NetworkStateManager.networkType.set(type);
    }

    @Override
    public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        super.onLost(network);
        // Both loss and unavailability reset the shared state to NoInternet.
        NetworkStateManager.networkType.set(NetworkStateManager.NetworkType.NoInternet);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        NetworkStateManager.networkType.set(NetworkStateManager.NetworkType.NoInternet);
    }
}
