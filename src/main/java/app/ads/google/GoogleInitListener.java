/*
 * Receives the SDK's initialization result, marks GoogleAdState as initialized and reports the
 * status of each adapter to a listener as a list of GoogleSdkInitData. The result is always code
 * 0, whatever state each adapter reports.
 */
package app.ads.google;

import app.common.base.support.callback.GoogleResultListener;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.isolate.admob.GoogleSdkInitData;
import com.pridalin.lovetigresse.common.entity.GoogleResult;

import java.util.ArrayList;
import java.util.Map;

/**
 * Description:广告初始化回调监听
 **/
public final class GoogleInitListener implements OnInitializationCompleteListener {

    public final GoogleResultListener callback;

    public GoogleInitListener(final GoogleResultListener callback) {
        this.callback = callback;
    }

    @Override
    public void onInitializationComplete(InitializationStatus it) {
        GoogleResultListener callback = this.callback;
        // Set before the listener check, so the flag turns true even when no listener was given.
        GoogleAdState.initialized = true;

        // 打印广告平台初始化状态：Google 广告平台初始化完成之后，会对广告平台的初始化状态进行遍历，将每个广告平台及其初始化状态打印出来
        ArrayList<GoogleSdkInitData> list = new ArrayList<>();
        Map<String, AdapterStatus> statusMap = it.getAdapterStatusMap();
        // One log line and one list entry per adapter; an empty map still yields success with an
        // empty list.
        for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
            String key = entry.getKey();
            AdapterStatus value = entry.getValue();
            IKLog.i("GoogleAdImpl", "key=" + key + " description=" + value.getDescription() + "  status=" + value.getInitializationState() + "  latency=" + value.getLatency(), new Object[0]);
            // The initialization state is stored as its text form; the latency is copied as
            // reported.
            list.add(new GoogleSdkInitData(key, value.getDescription(), value.getInitializationState().toString(), value.getLatency()));
        }
        if (callback != null) {
            callback.onGoogleResult(new GoogleResult(0, "success", list));
        }
    }
}
