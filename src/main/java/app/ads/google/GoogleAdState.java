/*
 * Process-wide static state and entry points for the rewarded-ad flow. initialize hands a
 * GoogleInitListener to the SDK, which sets initialized. loadRewardedAd sets loading and lets
 * GoogleRewardLoadCallback clear it and cache or drop rewardedAd. showRewardedAD plays the cached
 * ad with a GoogleFullScreenCallback, which drops it again once it is dismissed or fails. Every
 * outcome reaches the caller as a GoogleResult on the given listener.
 */
package app.ads.google;

import android.app.Activity;

import app.common.base.support.callback.GoogleResultListener;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.pridalin.core.isolate.admob.GoogleRewardData;
import com.pridalin.lovetigresse.common.entity.GoogleResult;

public final class GoogleAdState {
    /**
     * 是否已经初始化
     */
    public static boolean initialized;
    /**
     * 加载广告中
     */
    public static boolean loading;
    /**
     * 已加载的激励广告
     */
    public static RewardedAd rewardedAd;

    public static void initialize(Activity activity, GoogleResultListener callback) {
        MobileAds.initialize(activity, new GoogleInitListener(callback));
    }

    public static void loadRewardedAd(Activity activity, String adUnitId, GoogleResultListener callback) {
        loading = true;
        RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(), new GoogleRewardLoadCallback(callback, adUnitId));
    }

    /**
     * Shows the loaded ad; code 2 when none is loaded.
     */
    public static void showRewardedAD(Activity activity, String adUnitId, GoogleResultListener callback) {
        // The static is read once, so the null check and the show both use the same instance.
        RewardedAd ad = rewardedAd;
        if (ad == null) {
            if (callback != null) {
                callback.onGoogleResult(new GoogleResult(2, "no rewarded ad loaded", new GoogleRewardData(adUnitId)));
            }
            return;
        }
        ad.setFullScreenContentCallback(new GoogleFullScreenCallback(callback, rewardData(ad)));
        ad.show(activity, rewardItem -> { });
    }

    /**
     * Snapshot of the ad for listeners; String.valueOf turns missing adapter response info into
     * the text "null" instead of failing.
     */
    static GoogleRewardData rewardData(RewardedAd ad) {
        return new GoogleRewardData(ad.getAdUnitId(), ad.getAdMetadata().toString(), ad.getRewardItem().getType(), ad.getRewardItem().getAmount(), ad.getResponseInfo().getResponseId(), String.valueOf(ad.getResponseInfo().getLoadedAdapterResponseInfo()));
    }
}
