/*
 * Stateless static checks on the device's network: whether an active connection exists, whether
 * system properties configure a proxy, and whether traffic goes through a VPN.
 */
package app.atom.id.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

/**
 * Network checks that SmidTask runs before querying the device-id SDK again.
 */
public final class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null connectivity manager and no active network both count as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the system properties name a proxy host with a port, e.g. "http.proxyHost" and
     * "http.proxyPort".
     */
    public static boolean hasSystemProxy(String hostKey, String portKey) {
        String host = System.getProperty(hostKey);
        int port;
        try {
            // A missing port property defaults to -1 and an unparsable one also becomes -1, so
            // either means no proxy, as does an empty host; a host set with port "abc" gives
            // false.
            port = Integer.parseInt(System.getProperty(portKey, "-1"));
        } catch (NumberFormatException e) {
            port = -1;
        }
        return !TextUtils.isEmpty(host) && port != -1;
    }

    public static boolean isConnectingVpn(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Before API 23 the legacy VPN network type is queried; later versions check the active
        // network's transports, false when none is active.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            return info != null && info.isConnected();
        }
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
}
