/*
 * Connects app state to LinksUnity, APM and Trackers. sendAtomParams pushes the current atom
 * string. syncDomains copies the known domains, feeds the "App" entry to APM, adds environment
 * keys and sends the map. trackEvent unpacks a JSON tracking payload, strips control fields and
 * hands the rest to Trackers as a map. That map is built by jsonObjectToMap and jsonArrayToList,
 * which call each other to turn nested JSON into nested maps and lists.
 */
package app.net;

import android.text.TextUtils;

import app.abnormal.report.TypedReportFlushTask;
import app.domain.DomainFlags;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager;
import com.galleza.common.apm.apmcore.managers.DomainManager;
import com.galleza.common.brilador.BrilaDor;
import com.galleza.common.brilador.BrilaDorImpl;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.tracker.Trackers;
import com.pridalin.lovetigresse.verse.links.LinksUnity;
import com.pridalin.lovetigresse.verse.links.cmd.UnityCmd;
import com.pridalin.lovetigresse.verse.manager.KsAtomManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsBridge {

    public static final LinkedHashMap<String, String> atomParams = new LinkedHashMap<>();

    /**
     * 发送Atom参数到Unity端
     */
    public static void sendAtomParams() {
        // A uid of "0" triggers a user-info refresh first; the atom string is still built and sent
        // in every case.
        if (TextUtils.equals(AtomManager.instance.model.getUid(), "0")) {
            // 为 "0" 时先尝试刷新一次数据
            KsAtomManager.getInstance().refreshUserInfo();
        }
        IKLog.i("GamesActivity_LOG", "发送原子参数", new Object[]{});
        LinksUnity.getInstance().sendMessageToUnity(UnityCmd.SEND_ATOM_PARAMS, KsAtomManager.getInstance().buildAtomString());
    }

    /**
     * 把最新的域名同步给 APM 和 Unity
     */
    @SuppressWarnings("unchecked")
    public static void syncDomains() {

        // Nothing is sent until domains exist and DomainFlags.initialized has been set; calls made
        // before that do nothing.
        if (BrilaDor.hasDomains() && DomainFlags.initialized) {
            BrilaDorImpl impl = BrilaDor.impl.get();
            // A null impl gives an empty map, and the mutable copy lets the later puts add keys
            // without writing into the impl's domains.
            Map<String, String> domains = impl == null ? null : MapsKt.toMap(impl.getDomains());
            Map<String, String> host = MapsKt.toMutableMap(
                    domains == null ? Collections.<String, String>emptyMap() : domains);
            // App 域名作为 APM 的业务域名
            String value = host.get("App");
            // APM is updated only when an "App" entry exists. A blank value is logged as an error,
            // but it is still stored as businessHost and still triggers the config request and the
            // flush.
            if (value != null) {
                if (!StringsKt.isBlank(value)) {
                    // Reading the old domain first means updateHosts runs only on a change, so
                    // syncing the same value twice calls it once.
                    String previous = (String) DomainManager.getBusinessDomain().get();
                    DomainManager.getBusinessDomain().set(value);
                    if (!TextUtils.equals(previous, value)) {
                        DomainManager.updateHosts();
                    }
                } else {
                    String msg = "错误的业务Host：" + value;
                    IKLog.e("APM", msg, new Object[0]);
                    ApmLogPrinterManager.INSTANCE.printLog(IKApm.logger, msg, true);
                }
                IKApm.state.businessHost.set(value);
                IKApm.INSTANCE.requestConfigAndCheckState(false);
                IKApm.INSTANCE.getIoExecutor().execute(TypedReportFlushTask.instance);
            }
            // isTest is always "false" and overwrites any domain entry of that name.
            host.put("isTest", "false");
            String env;
            // production takes precedence over beta; with both false the environment is "qa".
            if (EnvFlags.production) env = "production";
            else if (EnvFlags.beta) env = "beta";
            else env = "qa";
            host.put("currentEnv", env);
            IKLog.i("GamesActivity_LOG", "domain url: " + host, new Object[0]);
            LinksUnity.getInstance().sendMessageToUnity(UnityCmd.SEND_DOMAIN, host);
        }
    }


    /**
     * Expects "event_id" plus a "param" field that holds a JSON string, not an object. If either
     * is missing, the method returns quietly. A missing "etype" or "isRealTime" throws, is caught,
     * and no event is sent. Example: a param of
     * {"etype":"click","isRealTime":true,"path":false,"eid":3,"a":1} sends the record {a=1} with
     * type "click" and real-time true.
     */
    public static void trackEvent(String trackJson) {
        try {
            JSONObject jsonObject = new JSONObject(trackJson);
            if (!jsonObject.has("event_id")) {
                return;
            }
            // toString turns a numeric id such as 7 into "7".
            String eventId = jsonObject.get("event_id").toString();

            if (!jsonObject.has("param")) {
                return;
            }
            JSONObject params = new JSONObject(jsonObject.getString("param"));

            String eType = params.getString("etype");

            params.remove("etype");
            boolean isRealTime = params.getBoolean("isRealTime");
            params.remove("isRealTime");

            // path is kept only when true; a path that is not a boolean throws and drops the whole
            // event.
            if (params.has("path")) {
                boolean pathFlag = params.getBoolean("path");
                if (!pathFlag) {
                    params.remove("path");
                }
            }

            if (params.has("eid")) {
                params.remove("eid");
            }

            Map<String, Object> trackRecord = jsonObjectToMap(params);
            if (trackRecord != null) {
                Trackers.getInstance().sendTrackData(trackRecord, eventId, eType, isRealTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nested values are converted recursively; other values, including the JSON null marker, are
     * stored unchanged. A HashMap is used, so key order is not kept. Any failure returns null, and
     * trackEvent then skips the send.
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject json) {
        try {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = json.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject) value);
                }
                map.put(key, value);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * 将js 的数组转list
     * list中允许嵌套list或者map
     */
    public static List<Object> jsonArrayToList(JSONArray json) {
        // A failure in a nested call returns null there, so the parent list or map stores null
        // instead of failing itself.
        try {
            List<Object> list = new ArrayList<>();
            for (int i = 0, length = json.length(); i < length; i++) {
                Object value = json.get(i);
                if (value instanceof JSONArray) {
                    value = jsonArrayToList((JSONArray) value);
                } else if (value instanceof JSONObject) {
                    value = jsonObjectToMap((JSONObject) value);
                }
                list.add(value);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
