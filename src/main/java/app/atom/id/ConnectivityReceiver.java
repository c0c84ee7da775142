/*
 * Receives broadcasts and passes connectivity changes to the shared AtomManager instance, which
 * does the refresh.
 */
package app.atom.id;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quavatro.ingkee.atom.AtomManager;

/**
 * Refreshes the atom's network state on each connectivity change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            AtomManager.instance.refreshNetworkState();
        }
    }
}
