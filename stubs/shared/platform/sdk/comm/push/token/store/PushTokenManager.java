/*
 * Stand-in for the Luban push SDK's PushTokenManager (not served by any registry). It keeps the push token; the
 * SDK's push centre, which holds the register URLs, is not here, so registering and reporting send nothing.
 */
package shared.platform.sdk.comm.push.token.store;

import android.content.Context;

import shared.platform.sdk.comm.push.log.PushLog;

public final class PushTokenManager {
    private static final PushTokenManager INSTANCE = new PushTokenManager();
    public volatile String token;

    public static PushTokenManager getInstance() {
        return INSTANCE;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void registerDevice(Context context) {
        PushLog.log("PushTokenManager", "no push centre: device not registered, token " + token);
    }

    public void reportToken(Context context) {
        PushLog.log("PushTokenManager", "no push centre: token not reported, token " + token);
    }
}
