/*
 * Forwards full-screen events of one shown rewarded ad to a result listener, each tagged with a
 * fixed code and the ad snapshot taken when showing began: 3 clicked, 4 impression, 5 showed, 6
 * dismissed, 2 failed to show. Dismissal and show failure also clear the cached ad in
 * GoogleAdState, so a shown ad is used once and the next show reports code 2 until a new load
 * succeeds.
 */
package app.ads.google;

import app.common.base.support.callback.GoogleResultListener;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.isolate.admob.GoogleRewardData;
import com.pridalin.lovetigresse.common.entity.GoogleResult;

import kotlin.jvm.internal.Intrinsics;

/**
 * 展览回调
 **/
public final class GoogleFullScreenCallback extends FullScreenContentCallback {

    /**
     * May be null, in which case every event only logs.
     */
    public final GoogleResultListener callback;
    /**
     * Captured at show time, so all events of this showing carry the same data even after the
     * static ad is cleared.
     */
    public final GoogleRewardData rewardData;

    public GoogleFullScreenCallback(GoogleResultListener callback, GoogleRewardData rewardData) {
        this.callback = callback;
        this.rewardData = rewardData;
    }

    @Override
    public void onAdClicked() {
        IKLog.d("GoogleAdImpl", "onAdClicked", new Object[0]);
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(3, "onAdClicked", rewardData));
        }
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        IKLog.e("GoogleAdImpl", "Ad was dismissed.", new Object[0]);
        GoogleAdState.rewardedAd = null;
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(6, "onAdDismissedFullScreenContent", rewardData));
        }
    }

    @Override
    public void onAdFailedToShowFullScreenContent(final AdError adError) {
        IKLog.e("GoogleAdImpl", Intrinsics.stringPlus("Ad failed to show. msg=", adError), new Object[0]);
        // Code 2 is also used for a failed load and for nothing loaded, so listeners can tell
        // these failures apart only by the message text.
        GoogleAdState.rewardedAd = null;
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(2, Intrinsics.stringPlus("onAdFailedToShowFullScreenContent = ", adError), rewardData));
        }
    }

    @Override
    public void onAdImpression() {
        IKLog.d("GoogleAdImpl", "onAdImpression", new Object[0]);
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(4, "onAdImpression", rewardData));
        }
    }

    @Override
    public void onAdShowedFullScreenContent() {
        IKLog.d("GoogleAdImpl", "Ad showed fullscreen content.", new Object[0]);
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(5, "onAdShowedFullScreenContent", rewardData));
        }
    }
}
