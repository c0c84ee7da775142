/*
 * Observes a map of URLs to IPs, turns each entry into a JSON object with url and ip keys, logs
 * the resulting array and sends it to the LinksUnity instance under UnityCmd.OPTIMAL_IP.
 */
package app.device.info;

import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.lovetigresse.verse.links.LinksUnity;
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd;

import androidx.lifecycle.Observer;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DNS优选 —— 当通过“http dns”功能拿到对应的ip地址后，执行此回调
 */
public final class DnsIpReporter implements Observer {
    public static final DnsIpReporter INSTANCE = new DnsIpReporter();

    @Override
    public final void onChanged(Object obj) {
        Map<?, ?> map = (Map<?, ?>) obj;
        try {
            // For example, a two-entry map gives [{"url":k1,"ip":v1},{"url":k2,"ip":v2}] in the
            // map's iteration order, and an empty map sends [].
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                JSONObject obj1 = new JSONObject();
                obj1.put("url", entry.getKey());
                obj1.put("ip", entry.getValue());
                jsonArray.put(obj1);
            }
            String jsonArrayStr = jsonArray.toString();
            IKLog.d("GamesActivity_LOG", Intrinsics.stringPlus("DNS刷新： ", jsonArrayStr), new Object[0]);
            LinksUnity.Companion.getInstance().sendMessageToUnity(UnityCmd.OPTIMAL_IP, jsonArrayStr);
        } catch (Throwable e) {
            // JSONObject.put declares a checked JSONException; sneakyThrow rethrows it, and any
            // other failure, unchanged out of onChanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the caught exception unchanged, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
