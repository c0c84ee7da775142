/*
 * Configures and starts auto-tracking once the app is ready, and sends a heartbeat whenever a user
 * is or becomes logged in.
 */
package app.analytics;

import android.app.Application;

import com.quavatro.ingkee.autotrack.AutoTrackConfig;
import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.pridalin.lovetigresse.common.UserManager;

import app.serviceinfo.ServiceInfoManager;

import kotlin.jvm.internal.Intrinsics;

public final class AutoTrackComponent extends ComponentLifecycle {
    /**
     * Public and mutable, but onAppReady overwrites biz, configUrl and debuggable before passing
     * it to initAutoTrack.
     */
    public AutoTrackConfig config = new AutoTrackConfig();

    @Override
    public void onAppReady(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        super.onAppReady(application);
        AutoTrackConfig autoTrackConfig = this.config;
        autoTrackConfig.biz = "kisses";
        autoTrackConfig.configUrl = ServiceInfoManager.INSTANCE.getUrl("LOG_BIGDATA_AUTO_UPLOAD_EVENT");
        AutoTrackConfig autoTrackConfig2 = this.config;
        autoTrackConfig2.debuggable = false;
        AutoTrackManager.getInstance().initAutoTrack(application, autoTrackConfig2);
        // A user who is already logged in when the app becomes ready gets the heartbeat here.
        if (UserManager.getUserInfo().loggedIn) {
            AutoTrackManager.getInstance().sendHeartBeat();
        }
    }

    @Override
    public void onLogin(long j) {
        super.onLogin(j);
        // Auto-track starts at onAppReady; a login before that gets its heartbeat there.
        if (ComponentRegistry.initialized.get()) {
            AutoTrackManager.getInstance().sendHeartBeat();
        }
    }
}
