package app.ads.google;

/**
 * Process-wide ad state written by the callbacks. rewardedAd is cleared on load failure, dismissal
 * or show failure.
 */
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
    public static f.f.b.d.a.c0.b rewardedAd;

}
