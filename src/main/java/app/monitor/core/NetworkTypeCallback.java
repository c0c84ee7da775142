/*
 * Keeps NetworkStateManager's shared networkType current from connectivity callbacks. Each
 * capability change classifies the network as no internet, WIFI, a mapped cellular subtype or
 * plain Cellular, and stores the result. Losing the network, or none being available, stores
 * NoInternet.
 */
package app.monitor.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import com.galleza.common.apm.apmcore.managers.NetworkStateManager;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkTypeCallback extends ConnectivityManager.NetworkCallback {
    public final Context context;
    /**
     * May be null; cellular classification then passes null to toNetworkType.
     */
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
        // Any transport other than WIFI and CELLULAR is recorded as NoInternet.
        if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            type = NetworkStateManager.NetworkType.NoInternet;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = NetworkStateManager.NetworkType.WIFI;
        } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            // Reading the data network type needs READ_PHONE_STATE. With that permission, the
            // integer from getDataNetworkType is mapped by toNetworkType; without it the result is
            // the generic Cellular type.
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                NetworkStateManager networkStateManager = NetworkStateManager.INSTANCE;
                TelephonyManager manager = this.telephonyManager;
                type = networkStateManager.toNetworkType(manager == null ? null : Integer.valueOf(manager.getDataNetworkType()));
            } else {
                type = NetworkStateManager.NetworkType.Cellular;
            }
        } else {
            type = NetworkStateManager.NetworkType.NoInternet;
        }
        // The last callback wins; a later onLost or onUnavailable overwrites this with NoInternet.
        NetworkStateManager.networkType.set(type);
    }

    @Override
    public void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        super.onLost(network);
        NetworkStateManager.networkType.set(NetworkStateManager.NetworkType.NoInternet);
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();
        NetworkStateManager.networkType.set(NetworkStateManager.NetworkType.NoInternet);
    }
}
