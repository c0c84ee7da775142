/*
 * Refreshes the domain table in one blocking pass, because each request runs synchronously with
 * execute(). It first tries cos URLs, the saved ones read from MMKV followed by those built from
 * the config, and decodes a Base64 body into a DomainResult. The first Success stores the cos URLs
 * and domains and ends that loop. Only when no cos URL succeeds are the slb URLs tried, parsing
 * JSON data.value into domains. Each request reports its cost to domainUpdateListener, each
 * non-2xx response triggers an alert, and the final result goes out as onRefreshSuccess or
 * onRefreshFail, with a one-time alert whose flag is persisted in MMKV.
 */
package app.brilador;

import android.os.SystemClock;
import android.util.Base64;

import com.galleza.common.brilador.DomainStore;
import com.galleza.common.brilador.BrilaDorImpl;
import com.galleza.common.brilador.RequestUrlFormatter;
import com.galleza.common.brilador.network.DingdingServerKt;
import com.galleza.common.brilador.network.BrilaDorServerKt;
import com.quavatro.ingkee.logger.IKLog;
import com.tencent.mmkv.MMKV;

import app.apm.util.ApmUtils;

import app.brilador.network.DomainService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.HttpUrl;

import retrofit2.Response;

import org.json.JSONObject;

public final class RefreshDomainsTask implements Runnable {
    public final BrilaDorImpl domainImpl;

    public RefreshDomainsTask(BrilaDorImpl domainImpl) {
        this.domainImpl = domainImpl;
    }

    @Override
    public final void run() {
        BrilaDorImpl domainImpl = this.domainImpl;
        MMKV mmkv = domainImpl.getDomainStore().getMmkv();
        // The stored value is one string whose entries are separated by ", ". A missing key gives
        // an empty list, so only the configured cos URLs are tried.
        String string = mmkv.getString("cos_urls", null);
        List<String> savedUrls;
        if (string == null) {
            savedUrls = null;
        } else {
            savedUrls = StringsKt.split(string, new String[]{", "}, false, 0);
        }
        List<String> urlStrings;
        if (savedUrls == null) {
            urlStrings = Collections.emptyList();
        } else {
            urlStrings = savedUrls;
        }
        ArrayList<HttpUrl> savedCosUrls = new ArrayList<>();
        for (String str : urlStrings) {
            HttpUrl url = HttpUrl.parse(str);
            // Entries for which HttpUrl.parse gives null are dropped.
            if (url != null) {
                savedCosUrls.add(url);
            }
        }
        // The two lists are joined without removing duplicates, so a URL found in both is
        // requested twice.
        DomainConfig configs = domainImpl.configs;

        // Saved cos urls first, then the configured ones
        Iterator<HttpUrl> cosIterator = CollectionsKt.plus(savedCosUrls,
                configs.buildCosUrls(ArraysKt.toList(configs.cosDomains))).iterator();
        boolean cosRefreshed;
        // The loop leaves with cosRefreshed true only after a Success. Otherwise it falls to the
        // assignment below once the iterator runs out or an Empty result arrives.
        while (true) {
            if (cosIterator.hasNext()) {
                HttpUrl cosUrl = cosIterator.next();
                // uptimeMillis is monotonic, so the cost passed to the listener is not skewed by
                // wall-clock changes.
                long startMs = SystemClock.uptimeMillis();
                Response<String> response = null;
                Throwable error = null;
                try {
                    DomainService service = BrilaDorServerKt.brilaDorServer.getValue();
                    // Any Throwable becomes a failure, so one bad url moves on to the next
                    // url instead of ending run().
                    response = service.getCosDomains(cosUrl).execute();
                } catch (Throwable e) {
                    error = e;
                }
                long endMs = SystemClock.uptimeMillis();

                // Retrofit's execute() returns a Response or throws, so a null response here means
                // the call threw and error holds the cause.
                if (response == null) {
                    IKLog.e("BrilaDor", "Update cos domains fail: " + cosUrl, new Object[0]);
                    domainImpl.domainUpdateListener.onRequestFailure(cosUrl.toString(), endMs - startMs, error);
                    continue;
                }

                // Every HTTP response, successful or not, goes to onResponse before its status is
                // checked.
                domainImpl.domainUpdateListener.onResponse(cosUrl.toString(), response.code(),
                        endMs - startMs, response.message());
                IKLog.d("BrilaDor", "Update cos domains success: " + cosUrl, new Object[0]);

                // When response.isSuccessful() is false an alert is sent and the next url is tried. Errors
                // from sending the alert are swallowed. The flag passed is true while no refresh
                // error has been reported yet.
                if (!response.isSuccessful()) {
                    try {
                        String appLabel = ApmUtils.getAppLabel(domainImpl.context);
                        String label = appLabel == null ? "" : appLabel;
                        boolean z = !domainImpl.getDomainStore().hasReportedRefreshError();
                        String cosUrlString = cosUrl.toString();
                        String message = response.message();
                        DingdingServerKt.sendDingdingAlert(label, z, cosUrlString, message,
                                ApmUtils.getNetworkType(domainImpl.context), domainImpl.configs);
                    } catch (Throwable th) {
                    }
                    continue;
                }

                DomainConfig cosConfigs = domainImpl.configs;
                // A null body is treated as empty. Flag 0 is Base64.DEFAULT, and the decoded bytes
                // are read as UTF-8 before parsing.
                String body = response.body();
                if (body == null) {
                    body = "";
                }
                byte[] decode = Base64.decode(body, 0);
                Charset charset = Charsets.UTF_8;
                DomainResult cosResult = ApmUtils.parseConfigResponse(cosConfigs, new String(decode, charset));
                // Empty leaves the cos loop at once with cosRefreshed false and skips any
                // remaining cos urls. Failure only moves on to the next cos url.
                if (!Objects.equals(cosResult, DomainResult.Empty.INSTANCE)) {
                    if (!(cosResult instanceof DomainResult.Failure)) {
                        if (!(cosResult instanceof DomainResult.Success)) {
                            // DomainResult is handled as exactly Empty, Failure or Success, and
                            // any other subtype throws.
                            throw new NoWhenBranchMatchedException();
                        }
                        // The domains are merged into the in-memory map with putAll, so keys
                        // missing from the response keep their old values.
                        DomainStore domainStore = domainImpl.getDomainStore();
                        DomainResult.Success success = (DomainResult.Success) cosResult;
                        domainStore.saveCosUrls(success.cosUrls);
                        domainImpl.getDomainStore().saveDomains(success.domains);
                        domainImpl.getDomains().putAll(success.domains);
                        cosRefreshed = true;
                        break;
                    }
                    continue;
                }
            }
            // Reached when every cos URL has been used up without a Success, or on Empty.
            cosRefreshed = false;
            break;
        }

        boolean refreshed;
        // break slb skips the refreshed = true at the end of this block, so refreshed is false
        // only when every slb URL was tried without a Success. A plain break out of the while
        // loop, or a cos success, falls through to that assignment.
        slb:
        {
            if (!cosRefreshed) {
                // Fall back to the slb servers
                Iterator<HttpUrl> slbIterator = domainImpl.configs.buildSlbUrls().iterator();
                while (true) {
                    if (!slbIterator.hasNext()) {
                        refreshed = false;
                        break slb;
                    }
                    HttpUrl slbUrl = slbIterator.next();
                    long startMs = SystemClock.uptimeMillis();
                    Response<String> response = null;
                    Throwable error = null;
                    try {
                        // The slb url already carries cv, app_alias and key.
                        response = BrilaDorServerKt.brilaDorServer.getValue().getSlbDomains(slbUrl).execute();
                    } catch (Throwable e) {
                        error = e;
                    }
                    long costMs = SystemClock.uptimeMillis() - startMs;
                    if (response != null) {
                        domainImpl.domainUpdateListener.onResponse(slbUrl.toString(), response.code(), costMs,
                                response.message());
                        IKLog.d("BrilaDor", "Update slb domains success: " + slbUrl, new Object[0]);
                        if (response.isSuccessful()) {
                            DomainConfig slbConfigs = domainImpl.configs;
                            String body = response.body();
                            if (body == null) {
                                body = "";
                            }
                            DomainResult domainsResult;
                            try {
                                // The body must be a JSON object holding an object under
                                // data.value. A missing level, a null or empty domain map, or any
                                // parse error becomes Failure, and the loop moves on to the next
                                // slb URL.
                                JSONObject data = new JSONObject(body).optJSONObject("data");
                                JSONObject value;
                                if (data == null) {
                                    value = null;
                                } else {
                                    value = data.optJSONObject("value");
                                }
                                if (value != null) {
                                    kotlin.Pair<List<String>, Map<String, String>> parsed = ApmUtils.parseDomains(value, slbConfigs);
                                    Map<String, String> domains = parsed.getSecond();
                                    if (domains == null || domains.isEmpty()) {
                                        domainsResult = new DomainResult.Failure(new Throwable("Domains is null."));
                                    } else {
                                        domainsResult = new DomainResult.Success(parsed.getFirst(), domains);
                                    }
                                } else {
                                    domainsResult = new DomainResult.Failure(new Throwable("Domains is null."));
                                }
                            } catch (Throwable e) {
                                domainsResult = new DomainResult.Failure(e);
                            }
                            if (domainsResult instanceof DomainResult.Success) {
                                DomainStore domainStore = domainImpl.getDomainStore();
                                DomainResult.Success success = (DomainResult.Success) domainsResult;
                                // Only the domains are stored on this path. The cos URL list held
                                // by the Success is not saved, unlike in the cos loop.
                                domainStore.saveDomains(success.domains);
                                domainImpl.getDomains().putAll(success.domains);
                                break;
                            }
                            if (!(domainsResult instanceof DomainResult.Failure)) {
                                throw new NoWhenBranchMatchedException();
                            }
                            continue;
                        }
                        // Reached when response.isSuccessful() is false. After the alert the loop goes on to
                        // the next slb url. A null message is sent as "".
                        try {
                            String appLabel = ApmUtils.getAppLabel(domainImpl.context);
                            String label = appLabel == null ? "" : appLabel;
                            boolean z = !domainImpl.getDomainStore().hasReportedRefreshError();
                            String slbUrlString = slbUrl.toString();
                            String message = response.message();
                            DingdingServerKt.sendDingdingAlert(label, z, slbUrlString,
                                    message == null ? "" : message, ApmUtils.getNetworkType(domainImpl.context),
                                    domainImpl.configs);
                        } catch (Throwable th) {
                        }
                    } else {
                        // A request that threw is logged with the throwable and reported with its
                        // cost, but no alert is sent for it.
                        IKLog.e("BrilaDor",
                                new StringBuilder("Update slb domains fail: ").append(error)
                                        .append(", url: ").append(slbUrl).toString(), new Object[0]);
                        domainImpl.domainUpdateListener.onRequestFailure(slbUrl.toString(), costMs, error);
                    }
                }
            }
            refreshed = true;
        }

        if (refreshed) {
            domainImpl.domainUpdateListener.onRefreshSuccess();
            boolean hasMsgCenter;
            try {
                // Class.forName tests whether the long connection module is on the classpath. Any
                // Throwable, such as ClassNotFoundException or a linkage error, counts as absent.
                Class.forName("com.wellara.conn.core.msgcenter.MsgCenter");
                hasMsgCenter = true;
            } catch (Throwable th) {
                hasMsgCenter = false;
            }
            // Only notify the socket receiver when the long connection module is present. The
            // receiver (SocketReceiver) is built on that module, which this app does not have.
            if (hasMsgCenter) {
                IKLog.w("BrilaDor", "Socket receiver not built with the long connection module.", new Object[0]);
            }
            IKLog.d("BrilaDor", "Refresh domains success.", new Object[0]);
        } else {
            domainImpl.domainUpdateListener.onRefreshFail();
            IKLog.d("BrilaDor", "Refresh domains fail.", new Object[0]);
            // The failure alert lists the slb URLs as formatted by RequestUrlFormatter, together
            // with a fixed message. It is sent only while no refresh error has been recorded.
            if (!domainImpl.getDomainStore().hasReportedRefreshError()) {
                try {
                    String appLabel = ApmUtils.getAppLabel(domainImpl.context);
                    DingdingServerKt.sendDingdingAlert(appLabel == null ? "" : appLabel, true,
                            CollectionsKt.joinToString(domainImpl.configs.buildSlbUrls(), ", ", "", "", -1, "...",
                                    RequestUrlFormatter.INSTANCE),
                            "第一次启动域名刷新失败", ApmUtils.getNetworkType(domainImpl.context),
                            domainImpl.configs);
                } catch (Throwable th) {
                }

                // The flag is written even if sending the alert threw, so later failed runs skip
                // the alert.
                DomainStore domainStore = domainImpl.getDomainStore();
                domainStore.getMmkv().putBoolean("has_reported_refresh_error", true);
                domainStore.getMmkv().apply();
            }
        }
    }
}
