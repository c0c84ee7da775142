/*
 * Exercises two monitoring hooks under Robolectric. The first is BufferingLogListener, installed
 * on IKLog so that log lines are copied into the static ring buffer LogBuffer. The second is
 * NetworkTypeCallback, which sets the shared NetworkStateManager.networkType from network
 * callbacks. Both read and write static state, so the log test zeroes the write index first and
 * removes the listener before asserting.
 */
package app.monitor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.galleza.common.apm.apmcore.managers.NetworkStateManager;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.logger.config.IKLogConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonitorTest {

    @Test
    public void bufferKeepsTheLast200InfoWarnAndErrorLines() {
        IKLogConfig config = new IKLogConfig();
        IKLog.init(RuntimeEnvironment.getApplication(), config, new BufferingLogListener(null));
        // The buffer index is static, so it is zeroed to make the slot positions predictable.
        LogBuffer.writeIndex.set(0);

        // The debug line is not buffered, so the 200 info lines fill slots 0 to 199 and the error
        // line wraps around into slot 0.
        IKLog.d("T", "debug");
        for (int i = 0; i < 200; i++) {
            IKLog.i("T", "line " + i);
        }
        IKLog.e("T", "last");
        // Reinitialising with no listener keeps any further lines out of the buffer before the
        // assertions.
        IKLog.init(RuntimeEnvironment.getApplication(), config, null);

        assertTrue(LogBuffer.buffer[0], LogBuffer.buffer[0].endsWith(" E: last"));
        assertTrue(LogBuffer.buffer[199], LogBuffer.buffer[199].endsWith(" I: line 199"));
        // 201 buffered lines in 200 slots leave the next write at slot 1.
        assertEquals(1, LogBuffer.writeIndex.get());
    }

    @Test
    public void networkTypeFollowsTheDefaultNetwork() {
        // The callback is driven directly here, not registered with ConnectivityManager.
        NetworkTypeCallback callback = new NetworkTypeCallback(RuntimeEnvironment.getApplication(), null);
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // An internet-capable network on the Wi-Fi transport maps to WIFI, and the same network
        // moved to cellular maps to Cellular.
        callback.onCapabilitiesChanged(network, caps);
        assertEquals(NetworkStateManager.NetworkType.WIFI, NetworkStateManager.networkType.get());

        shadowOf(caps).removeTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        callback.onCapabilitiesChanged(network, caps);
        assertEquals(NetworkStateManager.NetworkType.Cellular, NetworkStateManager.networkType.get());

        // Losing the network maps to NoInternet whatever its last capabilities were.
        callback.onLost(network);
        assertEquals(NetworkStateManager.NetworkType.NoInternet, NetworkStateManager.networkType.get());
    }
}
