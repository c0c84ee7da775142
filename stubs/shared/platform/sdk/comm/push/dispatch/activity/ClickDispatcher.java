/*
 * Stand-in for the Luban push SDK's ClickDispatcher (not served by any registry). The SDK's push centre that
 * would route the clicks is not here either: each dispatched click is logged and kept, as "source: data", in
 * the order dispatched.
 */
package shared.platform.sdk.comm.push.dispatch.activity;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import shared.platform.sdk.comm.push.log.PushLog;

public final class ClickDispatcher {
    public static final List<String> dispatched = new CopyOnWriteArrayList<>();

    public static void dispatch(Activity activity, int source, String data) {
        PushLog.log("ClickDispatcher", "dispatch " + source + ": " + data);
        dispatched.add(source + ": " + data);
    }
}
