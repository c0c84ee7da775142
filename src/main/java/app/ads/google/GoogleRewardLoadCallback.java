package app.ads.google;

import app.common.base.support.callback.GoogleResultListener;

import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.isolate.admob.GoogleRewardData;
import com.pridalin.lovetigresse.common.entity.GoogleResult;

import f.f.b.d.a.l_2;

import kotlin.jvm.internal.Intrinsics;

/**
 * 加载回调
 **/
public final class GoogleRewardLoadCallback extends f.f.b.d.a.c0.c {

    public final GoogleResultListener callback;
    public final String adUnitId;

    public GoogleRewardLoadCallback(GoogleResultListener callback, String adUnitId) {
        this.callback = callback;
        this.adUnitId = adUnitId;
    }

    /**
     * Clears loading and any previously cached ad, so a stale ad is never shown after a failed
     * load. Code 2 carries only the ad unit id.
     */
    @Override
    public void a(final l_2 adError) {
        IKLog.e("GoogleAdImpl", "msg = " + adError, new Object[0]);
        GoogleAdState.loading = false;
        GoogleAdState.rewardedAd = null;
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(2, Intrinsics.stringPlus("google sdk error=", adError), new GoogleRewardData(adUnitId, null, null, 0, null, null, 62, null)));
        }
    }

    /**
     * The ad is cached in GoogleAdState before the callback runs, so the callback can read it
     * there. A non-ad argument fails the cast.
     */
    @Override
    public void b(Object o) {
        f.f.b.d.a.c0.b rewardedAd = (f.f.b.d.a.c0.b) o;
        IKLog.d("GoogleAdImpl", "Ad was loaded.", new Object[0]);
        GoogleAdState.loading = false;
        GoogleAdState.rewardedAd = rewardedAd;
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(0, "success", new GoogleRewardData(rewardedAd.b(), rewardedAd.a().toString(), rewardedAd.d().a(), rewardedAd.d().b(), rewardedAd.c().a(), String.valueOf(rewardedAd.c().c))));
        }
    }
}
