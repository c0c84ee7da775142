/*
 * Completes a load started by GoogleAdState.loadRewardedAd. Either outcome clears the loading
 * flag. Success caches the ad and failure drops any earlier one. The listener gets code 0 with a
 * full ad snapshot on success, or code 2 with only the ad unit id on failure.
 */
package app.ads.google;

import app.common.base.support.callback.GoogleResultListener;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.isolate.admob.GoogleRewardData;
import com.pridalin.lovetigresse.common.entity.GoogleResult;

import kotlin.jvm.internal.Intrinsics;

/**
 * 加载回调
 **/
public final class GoogleRewardLoadCallback extends RewardedAdLoadCallback {

    public final GoogleResultListener callback;
    /**
     * Kept because a failed load has no ad to read the unit id from.
     */
    public final String adUnitId;

    public GoogleRewardLoadCallback(GoogleResultListener callback, String adUnitId) {
        this.callback = callback;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onAdFailedToLoad(final LoadAdError adError) {
        IKLog.e("GoogleAdImpl", "msg = " + adError, new Object[0]);
        GoogleAdState.loading = false;
        // This also discards a previously cached ad, so a failed reload leaves nothing to show.
        GoogleAdState.rewardedAd = null;
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(2, Intrinsics.stringPlus("google sdk error=", adError), new GoogleRewardData(adUnitId)));
        }
    }

    /**
     * The ad is cached in GoogleAdState before the callback runs, so the callback can read it
     * there.
     */
    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        IKLog.d("GoogleAdImpl", "Ad was loaded.", new Object[0]);
        GoogleAdState.loading = false;
        GoogleAdState.rewardedAd = rewardedAd;
        GoogleResultListener callback = this.callback;
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(0, "success", GoogleAdState.rewardData(rewardedAd)));
        }
    }
}
