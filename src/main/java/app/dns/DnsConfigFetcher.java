/*
 * Fetches a DNS-optimization config over HTTP and applies it. fetchConfig builds a URL from a
 * resolved domain plus the query parameters in AtomManager's model map, then enqueues an OkHttp
 * GET. A parsed response updates the refresh interval, the HTTPDNS switch,
 * AddressSorting.ipv6First and the IpSelector thresholds, and, if enabled, starts a DnsUpdateTask
 * thread. init must run first to set the client, provider and handler. Each completed call
 * re-posts message 1 on the handler after refreshSeconds, and DnsMessageHandler answers that
 * message by calling fetchConfig again, so fetches repeat as a timer.
 */
package app.dns;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.galleza.common.brilador.BrilaDor;
import com.quavatro.ingkee.atom.AtomManager;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.ikdnsoptimize.core.DnsConfigInfo;

import app.json.JsonUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * DNS优化配置的实时请求和更新
 */
public class DnsConfigFetcher {

    /**
     * Runs on the "DnsConfigHelper" HandlerThread, and message 1 on it is the refresh tick. It is
     * static and stays null until init, and fetchConfig refuses to run without it.
     */
    public static Handler handler;
    public static final DnsConfigFetcher INSTANCE = new DnsConfigFetcher();
    public OkHttpClient client;
    public DnsConfigProvider provider;
    /**
     * Written on the OkHttp callback thread and read elsewhere, hence volatile. When false, the
     * callback does not start a DnsUpdateTask.
     */
    public volatile boolean httpdnsEnabled = true;
    /**
     * Delay between refresh ticks, in seconds. Only a positive httpdns_refresh_timeout from the
     * config replaces it, so 0 or a negative value keeps the last one.
     */
    public volatile int refreshSeconds = 30;
    public volatile boolean fetching = false;

    /**
     * DnsConfigHelper.init at NetComponent: the client and provider for the fetch, and a handler
     * thread for the refresh ticks (DnsMessageHandler).
     */
    public static void init(OkHttpClient client, DnsConfigProvider provider, Application application) {
        // The thread is started before getLooper is called so that the Handler is built on a
        // running looper.
        HandlerThread thread = new HandlerThread("DnsConfigHelper");
        thread.start();
        INSTANCE.client = client;
        INSTANCE.provider = provider;
        handler = new Handler(thread.getLooper(), new DnsMessageHandler(INSTANCE));
    }

    /**
     * 开始配置数据的拉取
     */
    public final void fetchConfig() {
        // If any of the three is missing, init has not run. Returning here also means no next tick
        // is scheduled.
        if (handler == null || client == null || provider == null) {
            IKLog.e("DnsConfigHelper", "You must init 'DnsConfigHelper', before calling this function.");
            return;
        }

        // The literal has no slash, so the whole name goes to BrilaDor. A null host becomes
        // "", which leaves a relative URL that HttpUrl.parse rejects.
        int slashIndex = "Serviceik".indexOf("/");
        String domain;
        if (slashIndex < 0) {
            domain = BrilaDor.INSTANCE.getDomain("Serviceik");
            if (domain == null) {
                domain = "";
            }
        } else {
            String key = "Serviceik".substring(0, slashIndex);
            domain = BrilaDor.INSTANCE.getDomain(key) + "Serviceik".substring(slashIndex);
        }
        String apiUrl = domain + "/time/getconfig?session=" + "SESSION_ID";

        Log.d("DNS", "DNS config url: " + apiUrl);

        // Each non-empty key of the model map is URL-encoded as UTF-8 and appended as an
        // already-encoded query parameter, and a null value becomes an empty one. For example, key
        // "uid" with value "a b" adds "uid=a+b".
        Map<String, String> maps = AtomManager.instance.model.toMap();
        if (!TextUtils.isEmpty(apiUrl)) {
            HttpUrl httpUrl = null;
            try {
                // If HttpUrl.parse rejects the URL, or any exception occurs while building it,
                // apiUrl becomes null and the check below returns without sending a request.
                httpUrl = HttpUrl.parse(apiUrl);
                if (httpUrl != null) {
                    if (!maps.isEmpty()) {
                        HttpUrl.Builder httpBuilder = httpUrl.newBuilder();
                        for (String key : maps.keySet()) {
                            if (TextUtils.isEmpty(key)) {
                                continue;
                            }
                            String value = maps.get(key);
                            try {
                                httpBuilder.addEncodedQueryParameter(key, URLEncoder.encode(value == null ? "" : value, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                IKLog.e("InkeDnsOptimize", String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s", key, value, e.getCause()));
                            }
                        }
                        apiUrl = httpBuilder.toString();
                    }
                } else {
                    apiUrl = null;
                }
            } catch (Exception e) {
                apiUrl = null;
                e.printStackTrace();
            }
        }

        // A null or empty URL ends the fetch with no request and no rescheduled tick.
        if (TextUtils.isEmpty(apiUrl)) return;

        fetching = true;

        Request request = new Request.Builder()
                .get()
                .url(apiUrl)
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Pending ticks are removed before sending, so exactly one tick is queued after
                // this callback.
                handler.removeMessages(1);
                // The multiplication is done in long. With the default 30, the next fetch comes
                // 30000 ms later.
                handler.sendEmptyMessageDelayed(1, refreshSeconds * 1000L);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String content = responseBody.string();
                        if (!TextUtils.isEmpty(content)) {
                            DnsConfigInfo config = (DnsConfigInfo) JsonUtils.fromJsonClass(content, DnsConfigInfo.class);
                            if (config != null) {
                                // A timeout of 0 or less is ignored, keeping the previous
                                // interval.
                                if (config.httpdns_refresh_timeout > 0) {
                                    refreshSeconds = config.httpdns_refresh_timeout;
                                }

                                httpdnsEnabled = config.httpdns_switch;

                                boolean ipv6First = config.httpdns_ipv6_first;
                                // The shared static is written and logged only when the value
                                // actually changes.
                                if (AddressSorting.ipv6First != ipv6First) {
                                    AddressSorting.ipv6First = ipv6First;
                                    IKLog.i("InKeDns", "setIpv6First = " + ipv6First);
                                }

                                try {
                                    // A value that does not parse as a long leaves
                                    // IpSelector.timeThreshold unchanged. The percent below is
                                    // parsed separately, so one bad field does not block the
                                    // other.
                                    long leeway = Long.parseLong(config.httpdns_ipv6_leeway);
                                    if (IpSelector.timeThreshold != leeway) {
                                        IpSelector.timeThreshold = leeway;
                                        IKLog.i("IpSelectionAlgorithm", String.format("setIpv6AcceptableLeeway = %s ms", leeway));
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    double percent = Double.parseDouble(config.httpdns_ipv6_leeway_percent);
                                    if (IpSelector.ratioThreshold != percent) {
                                        IpSelector.ratioThreshold = percent;
                                        IKLog.i("IpSelectionAlgorithm", String.format("setIpv6AcceptableLeewayPercent = %s", percent));
                                    }
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }

                                // The pings run on a new thread so they do not hold the OkHttp
                                // callback thread.
                                if (httpdnsEnabled) {
                                    new Thread(new DnsUpdateTask(this, config)).start();
                                }
                            }
                        }
                    }
                } finally {
                    // The finally block reschedules the next tick even when the body is empty or
                    // unparsable, or when applying the config throws. If the config set a new
                    // interval, that interval is used.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, refreshSeconds * 1000L);
                }
            }
        });
    }
}
