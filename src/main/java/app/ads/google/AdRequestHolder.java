/*
 * Immutable pairing of a result listener with a rewarded ad, so both can be passed around as one
 * value.
 */
package app.ads.google;

import app.common.base.support.callback.GoogleResultListener;

import com.google.android.gms.ads.rewarded.RewardedAd;

/**
 * 广告请求持有
 **/
public final class AdRequestHolder {

    public final GoogleResultListener callback;
    public final RewardedAd rewardedAd;

    public AdRequestHolder(GoogleResultListener callback, RewardedAd rewardedAd) {
        this.callback = callback;
        this.rewardedAd = rewardedAd;
    }
}
