/*
 * Adapts AppsFlyer's conversion listener to a Kotlin callback. Successful conversion data is
 * logged and handed to the callback. Conversion failures, attribution failures and app-open
 * attribution are only logged, so the callback is the only way attribution data leaves this class.
 */
package app.appsflyer;

import com.appsflyer.AppsFlyerConversionListener;
import com.quavatro.ingkee.logger.IKLog;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * 归因信息上报的监听器
 *
 * @param callback 上报AF归因信息
 */
public final class AttributionListener implements AppsFlyerConversionListener {
    public final Function1<Map<String, ?>, Unit> callback;

    public AttributionListener(Function1<? super Map<String, ?>, Unit> callback) {
        // The double cast is unchecked and only changes the static type from the wildcard form to
        // the field's exact type, so the same function object is stored.
        this.callback = (Function1<Map<String, ?>, Unit>) (Function1) callback;
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        IKLog.d("AppsFlyer", "AF onConversionDataSuccess: " + conversionData);
        callback.invoke(conversionData);
    }

    @Override
    public void onConversionDataFail(String errorMessage) {
        IKLog.e("AppsFlyer", "AF onConversionDataFail: " + errorMessage);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        IKLog.d("AppsFlyer", "AF onAppOpenAttribution: " + attributionData);
    }

    @Override
    public void onAttributionFailure(String errorMessage) {
        IKLog.e("AppsFlyer", "AF onAttributionFailure: " + errorMessage);
    }

}
