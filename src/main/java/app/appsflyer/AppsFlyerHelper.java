/*
 * Thin static wrappers over the AppsFlyerLib singleton. One reads the device's AppsFlyer UID. The
 * other two set the customer user id: to the user id on login, and to the smid on logout. Each
 * call logs under the "AppsFlyer" tag before it calls the SDK.
 */
package app.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.quavatro.ingkee.logger.IKLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AppsFlyer帮助类
 */
public final class AppsFlyerHelper {
    public static final AppsFlyerHelper INSTANCE = null;
    public static final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * 获取{@link AppsFlyerLib}的用户id
     *
     * @return AF用户id
     */
    public static final String getAppFlyerId(Context context) {
        IKLog.i("AppsFlyer", "getAppFlyerId");
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /**
     * 登录后用户id作为AF的用户id
     */
    public static final void onLogin(Context context, String uid) {
        IKLog.i("AppsFlyer", "onLogin uid=" + uid);
        // This replaces whatever customer user id was set before, including an smid set by
        // onLogout.
        AppsFlyerLib.getInstance().setCustomerUserId(uid);
    }

    /**
     * 登出后smid作为AF的用户id
     */
    public static final void onLogout(Context context, String smid) {
        IKLog.i("AppsFlyer", "onLogout smid=" + smid);
        AppsFlyerLib.getInstance().setCustomerUserId(smid);
    }

}
