/*
 * Posts a stored AppsFlyer attribution payload to the App domain's install-attribution endpoint,
 * as a Runnable. It reads the pending JSON from the component, clears it, and sends it with a
 * blocking OkHttp call. The outcome is logged together with the atom map and the response text.
 */
package app.analytics;

import com.galleza.common.brilador.BrilaDor;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.lovetigresse.verse.components.AppFlyerComponent;
import com.pridalin.lovetigresse.verse.components.NetComponent;
import com.pridalin.lovetigresse.verse.manager.KsAtomManager;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 上报归因
 */
public final class AttributionReporter implements Runnable {

    public final  AppFlyerComponent  appFlyerComponent;

    /**
     * The component holds the pending payload that run reads and clears.
     */
    public AttributionReporter( AppFlyerComponent  appFlyerComponent) {
        this.appFlyerComponent = appFlyerComponent;
    }

    @Override public final  void run()  {
        AppFlyerComponent     appFlyerComponent   = this.appFlyerComponent;
         String        responseText      = null;
        Intrinsics.checkNotNullParameter(appFlyerComponent, "this$0");
        OkHttpClient  okHttpClient   = NetComponent.okHttpClient;
        String appDomain   = BrilaDor.INSTANCE.getDomain("App");
        String reportJson   = appFlyerComponent.reportJson.get();
        // If the payload, client or domain is missing, nothing is cleared, so a later run can
        // still send the payload.
        if (reportJson == null || okHttpClient == null || appDomain == null) {
            return;
        }
        // 取走待上报数据，避免重复上报
        appFlyerComponent.reportJson.set(null);
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(Intrinsics.stringPlus(BrilaDor.INSTANCE.getDomain("App"), "/v1/af/install/attribution"));
            RequestBody.Companion companion = RequestBody.Companion;
             MediaType jsonType = MediaType.Companion.get("application/json");
            builder.post(companion.create(reportJson, jsonType));

            // execute() blocks the calling thread until the response arrives; Android rejects such
            // network calls on the main thread.
            Response response = okHttpClient.newCall(builder.build()).execute();
            ResponseBody body = response.body();
            if (body != null) {
                // The body can be read only once, so the text is kept for both log branches.
                responseText = body.string();
            }
            // isSuccessful covers HTTP codes 200 to 299; any other code falls through to the
            // failure log.
            if (response.isSuccessful()) {
                 String requestBody = String.valueOf(reportJson);
                IKLog.d("AppsFlyer", "上报成功: RequestBody" + " -> " + requestBody + ", RequestQuery" + " -> " + KsAtomManager.getInstance().getAtomMap() + ",ResponseBody ->"+responseText, new Object[0]);
                return;
            }
            int code   = response.code();
             String requestBody = String.valueOf(reportJson);
            IKLog.e("AppsFlyer", "上报失败: " + code + ", RequestBody" + " -> " + requestBody + ", RequestQuery" + " -> " + KsAtomManager.getInstance().getAtomMap() + ",ResponseBody ->"+responseText, new Object[0]);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            IKLog.e("AppsFlyer", Intrinsics.stringPlus("上报失败: ", throwable), new Object[0]);
        }
    }
}
