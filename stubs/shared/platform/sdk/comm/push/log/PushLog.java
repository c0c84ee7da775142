/* Stand-in for the Luban push SDK's PushLog (not served by any registry): writes the push log to logcat. */
package shared.platform.sdk.comm.push.log;

import android.util.Log;

public final class PushLog {
    public static void log(String tag, String msg) {
        Log.i("PushLog", tag + ": " + msg);
    }
}
