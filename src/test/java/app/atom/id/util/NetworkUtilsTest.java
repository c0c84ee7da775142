/*
 * Checks NetworkUtils against Robolectric's ConnectivityManager shadow. The default active network
 * counts as available and not as a VPN. Adding the VPN transport to its capabilities turns the VPN
 * check on, and clearing the active network info makes the network unavailable. A second test
 * drives hasSystemProxy through system properties whose names the caller passes in.
 */
package app.atom.id.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkUtilsTest {

    @Test
    public void seesAVpnAndALostNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        assertTrue(NetworkUtils.isNetworkAvailable(app));
        assertFalse(NetworkUtils.isConnectingVpn(app));

        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The capabilities are attached to the current active network, so the default network now
        // carries the VPN transport.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        assertTrue(NetworkUtils.isConnectingVpn(app));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(app));
    }

    @Test
    public void countsAProxyOnlyWithHostAndNumericPort() {
        // A host with a non-numeric port does not count as a proxy, and a numeric port makes it
        // one. An unset host property never counts, even when the port is set.
        System.setProperty("test.proxyHost", "127.0.0.1");
        System.setProperty("test.proxyPort", "x");
        assertFalse(NetworkUtils.hasSystemProxy("test.proxyHost", "test.proxyPort"));
        System.setProperty("test.proxyPort", "8888");
        assertTrue(NetworkUtils.hasSystemProxy("test.proxyHost", "test.proxyPort"));
        assertFalse(NetworkUtils.hasSystemProxy("test.noHost", "test.proxyPort"));
    }
}
