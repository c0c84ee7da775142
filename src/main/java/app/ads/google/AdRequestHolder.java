package app.ads.google;

import app.common.base.support.callback.GoogleResultListener;

/**
 * 广告请求持有
 **/
public final class AdRequestHolder {

    public final GoogleResultListener callback;
    public final f.f.b.d.a.c0.b rewardedAd;

    /**
     * Keeps a rewarded ad together with the listener for its results.
     */
    public AdRequestHolder(GoogleResultListener callback, f.f.b.d.a.c0.b rewardedAd) {
        this.callback = callback;
        this.rewardedAd = rewardedAd;
    }
}
