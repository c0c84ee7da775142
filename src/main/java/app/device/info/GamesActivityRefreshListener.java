/*
 * Reacts to domain refresh callbacks for GamesActivity. Domain changes and successful refreshes
 * sync domains through AnalyticsBridge. A success also starts a config refresh, starts
 * ComponentRegistry and sends one app-start track, guarded by the activity's isInitialized flag. A
 * failure only logs, and the remaining callbacks do nothing.
 */
package app.device.info;

import android.os.Bundle;

import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.lovetigresse.verse.GamesActivity;
import com.pridalin.lovetigresse.verse.components.NetComponent;
import com.pridalin.lovetigresse.verse.model.track.TrackBasicStart;

import app.brilador.DomainRefreshCallback;
import app.analytics.ComponentRegistry;
import app.net.AnalyticsBridge;

public final class GamesActivityRefreshListener implements DomainRefreshCallback {

    /**
     * 外层context
     */
    public final GamesActivity activity;

    public GamesActivityRefreshListener(GamesActivity gamesActivity) {
        this.activity = gamesActivity;
    }

    @Override
    public void onDomainChanged(String msg) {
        AnalyticsBridge.syncDomains();
    }

    @Override
    public void onRefreshFail() {
        IKLog.e("GamesActivity_LOG", "Refresh fail.", new Object[0]);
    }

    @Override
    public void onRefreshStart() {
    }

    @Override
    public void onRefreshSuccess() {
        AnalyticsBridge.syncDomains();
        NetComponent.Companion.tryStartRefreshConfig();

        // A true result from start becomes firstInstall 1 and false becomes 0; the value goes into
        // the manual-start track.
        int firstInstall = ComponentRegistry.instance.start(activity.getApplication()) ? 1 : 0;
        IKLog.d("GamesActivity_LOG", "Refresh success. firstInstall=" + (firstInstall == 1) + "  data=" + activity.getIntent().getExtras(), new Object[0]);

        /**
         * 执行打点
         */
        if (this.activity.isInitialized.compareAndSet(false, true)) {
            // Only the first successful refresh gets here, because compareAndSet flips
            // isInitialized from false to true just once and later successes skip tracking.
            Bundle bundle = activity.getIntent().getExtras();
            // No extras, or extras without a payload key, counts as a manual start and sends
            // TrackBasicStart(firstInstall, 0); with a payload key, TrackBasicStart(0, 2) is sent
            // instead.
            if (!((bundle != null && bundle.containsKey("payload")) ? true : false)) {
                IKLog.i("GamesActivity_LOG", "手动启动APP打点", new Object[0]);
                new TrackBasicStart(firstInstall, 0).sendTrack();
            } else {
                IKLog.i("GamesActivity_LOG", "推送启动APP打点", new Object[0]);
                new TrackBasicStart(0, 2).sendTrack();
            }
        }
    }

    @Override
    public void onRefreshCancel() {
    }

    @Override
    public void onResponse(String url, int code, long costMs, String message) {
    }

    @Override
    public void onRequestFailure(String url, long costMs, Throwable error) {
    }

    @Override
    public void onLog(String message) {
    }
}
