/*
 * Stand-in for the Luban push SDK's MessageDispatcher (not served by any registry). The SDK's push centre that
 * would show and route the messages is not here either: each dispatched message is logged and kept, as
 * "source: message", in the order dispatched.
 */
package shared.platform.sdk.comm.push.dispatch.message;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import shared.platform.sdk.comm.push.log.PushLog;

public final class MessageDispatcher {
    public static final List<String> dispatched = new CopyOnWriteArrayList<>();

    public static void dispatch(Context context, int source, String message) {
        PushLog.log("MessageDispatcher", "dispatch " + source + ": " + message);
        dispatched.add(source + ": " + message);
    }
}
