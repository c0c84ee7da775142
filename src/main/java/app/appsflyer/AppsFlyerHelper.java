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
        // Every lookup is logged before the id is read from the AppsFlyer singleton for this
        // context.
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

}
