/*
 * Checks the AtomManager singleton. With network-state permission granted and the active network's
 * capabilities set to Wi-Fi, refreshNetworkState sets model.connType to "wifi". A listener then
 * records uid updates: two Updater applies with the same uid but different session ids notify it
 * once, yet the model keeps the second session id.
 */
package com.quavatro.ingkee.atom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtomManagerTest {

    @Test
    public void refreshesTheConnectionAndTellsListenersOfANewUser() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the refresh, which reads the connectivity state.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        AtomManager atom = AtomManager.instance;
        // The application context is set directly on the singleton so the refresh can reach
        // ConnectivityManager.
        atom.context = app;

        atom.refreshNetworkState();
        assertEquals("wifi", atom.model.connType);

        List<String> uids = new ArrayList<>();
        atom.addListener(new AtomManager.AtomCallback() {
            @Override public void onSmidAcquired(String smid) { }
            @Override public void onOaidAcquired(String oaid) { }
            @Override public void onUidUpdated(String uid) { uids.add(uid); }
        });
        new AtomManager.Updater().setUidSid("40001", "s1").apply();
        // Same uid with a new session: no second uid callback, but sid becomes s2.
        new AtomManager.Updater().setUidSid("40001", "s2").apply();
        assertEquals("[40001]", uids.toString());
        assertEquals("s2", atom.model.toMap().get("sid"));
    }
}
