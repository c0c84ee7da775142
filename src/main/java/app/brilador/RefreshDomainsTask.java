package app.brilador;

import android.os.SystemClock;
import android.util.Base64;

import com.galleza.common.brilador.DomainStore;
import com.galleza.common.brilador.BrilaDorImpl;
import com.galleza.common.brilador.BrilaDorImpl$startRefreshDomains$1$1$1;
import com.galleza.common.brilador.SocketReceiver;
import com.galleza.common.brilador.network.DingdingServerKt;
import com.galleza.common.brilador.network.BrilaDorServerKt;
import com.quavatro.ingkee.logger.IKLog;
import com.tencent.mmkv.MMKV;

import app.apm.util.ApmUtils;

import app.brilador.network.DomainService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import k.v;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import n.y;

import org.json.JSONObject;

/**
 * Refreshes the domain map. Cos sources are tried in order first, and slb sources are tried only
 * if no cos source succeeds. The first success stops the search. Every attempt and the overall
 * outcome are reported to domainUpdateListener.
 */
public final class RefreshDomainsTask implements Runnable {
    public final BrilaDorImpl domainImpl;

    public RefreshDomainsTask(BrilaDorImpl domainImpl) {
        this.domainImpl = domainImpl;
    }

    @Override
    public final void run() {
        BrilaDorImpl domainImpl = this.domainImpl;
        MMKV mmkv = domainImpl.getDomainStore().getMmkv();
        String string = mmkv.getString("cos_urls", null);
        List<String> savedUrls;
        if (string == null) {
            savedUrls = null;
        } else {
            // The list is stored joined by exactly ", ". A value saved as "a,b" stays one entry.
            savedUrls = StringsKt.split(string, new String[]{", "}, false, 0);
        }
        List<String> urlStrings;
        if (savedUrls == null) {
            urlStrings = EmptyList.INSTANCE;
        } else {
            urlStrings = savedUrls;
        }
        ArrayList<v> savedCosUrls = new ArrayList<>();
        for (String str : urlStrings) {
            v url = v.h(str);
            // Entries for which v.h gives null are dropped.
            if (url != null) {
                savedCosUrls.add(url);
            }
        }
        DomainConfig configs = domainImpl.configs;

        // Saved cos urls first, then the configured ones
        Iterator<v> cosIterator = CollectionsKt.plus(savedCosUrls,
                configs.buildCosUrls(ArraysKt.toList(configs.cosDomains))).iterator();
        boolean cosRefreshed;
        while (true) {
            if (cosIterator.hasNext()) {
                v cosUrl = cosIterator.next();
                long startMs = SystemClock.uptimeMillis();
                Object result;
                try {
                    DomainService service = (DomainService) BrilaDorServerKt.brilaDorServer.getValue();
                    // Any Throwable becomes a failure Result, so one bad url moves on to the next
                    // url instead of ending run().
                    result = Result.constructor_impl(service.getCosDomains(cosUrl).e());
                } catch (Throwable e) {
                    result = Result.constructor_impl(ResultKt.createFailure(e));
                }
                long endMs = SystemClock.uptimeMillis();

                y response = (y) (Result.isFailure_impl(result) ? null : result);
                if (!Result.isSuccess_impl(result) || response == null) {
                    IKLog.e("BrilaDor", "Update cos domains fail: " + cosUrl, new Object[0]);
                    // Durations use uptimeMillis, so a change of wall-clock time does not skew
                    // them.
                    domainImpl.domainUpdateListener.onRequestFailure(cosUrl.toString(), endMs - startMs,
                            Result.exceptionOrNull_impl(result));
                    continue;
                }

                domainImpl.domainUpdateListener.onResponse(cosUrl.toString(), response.a.e,
                        endMs - startMs, response.a.d);
                IKLog.d("BrilaDor", "Update cos domains success: " + cosUrl, new Object[0]);

                // When response.a() is false an alert is sent and the next url is tried. Errors
                // from sending the alert are swallowed. The flag passed is true while no refresh
                // error has been reported yet.
                if (!response.a()) {
                    try {
                        String appLabel = ApmUtils.getAppLabel(domainImpl.context);
                        String label = appLabel == null ? "" : appLabel;
                        boolean z = !domainImpl.getDomainStore().hasReportedRefreshError();
                        String cosUrlString = cosUrl.toString();
                        String message = response.a.d;
                        Result.constructor_impl(DingdingServerKt.sendDingdingAlert(label, z, cosUrlString, message,
                                ApmUtils.getNetworkType(domainImpl.context), domainImpl.configs));
                    } catch (Throwable th) {
                        Result.constructor_impl(ResultKt.createFailure(th));
                    }
                    continue;
                }

                DomainConfig cosConfigs = domainImpl.configs;
                String body = (String) response.b;
                if (body == null) {
                    // A null body is decoded as an empty string.
                    body = "";
                }
                byte[] decode = Base64.decode(body, 0);
                Charset charset = Charsets.UTF_8;
                CosResult cosResult = ApmUtils.parseCosResponse(cosConfigs, new String(decode, charset));
                // Abort leaves the cos loop at once with cosRefreshed false and skips any
                // remaining cos urls. Failure only moves on to the next cos url.
                if (!Objects.equals(cosResult, CosResult.Abort.INSTANCE)) {
                    if (!(cosResult instanceof CosResult.Failure)) {
                        if (!(cosResult instanceof CosResult.Success)) {
                            throw new NoWhenBranchMatchedException();
                        }
                        DomainStore domainStore = domainImpl.getDomainStore();
                        CosResult.Success success = (CosResult.Success) cosResult;
                        domainStore.saveCosUrls(success.cosUrls);
                        domainImpl.getDomainStore().saveDomains(success.domains);
                        domainImpl.getDomainMap().putAll(success.domains);
                        cosRefreshed = true;
                        break;
                    }
                    continue;
                }
            }
            cosRefreshed = false;
            break;
        }

        boolean refreshed;
        slb:
        {
            if (!cosRefreshed) {
                // Fall back to the slb servers
                Iterator<v> slbIterator = domainImpl.configs.buildSlbUrls().iterator();
                while (true) {
                    if (!slbIterator.hasNext()) {
                        refreshed = false;
                        break slb;
                    }
                    v slbUrl = slbIterator.next();
                    long startMs = SystemClock.uptimeMillis();
                    Object result;
                    try {
                        DomainConfig slbConfigs = domainImpl.configs;
                        String clientVersion = slbConfigs.clientVersion;
                        String key = slbConfigs.key;
                        String appAlias = slbConfigs.appAlias;
                        result = Result.constructor_impl(((DomainService) BrilaDorServerKt.brilaDorServer.getValue())
                                .getSlbDomains(slbUrl, clientVersion, appAlias, key).e());
                    } catch (Throwable e) {
                        result = Result.constructor_impl(ResultKt.createFailure(e));
                    }
                    long costMs = SystemClock.uptimeMillis() - startMs;
                    y response = (y) (Result.isFailure_impl(result) ? null : result);
                    if (Result.isSuccess_impl(result) && response != null) {
                        domainImpl.domainUpdateListener.onResponse(slbUrl.toString(), response.a.e, costMs,
                                response.a.d);
                        IKLog.d("BrilaDor", "Update slb domains success: " + slbUrl, new Object[0]);
                        if (response.a()) {
                            DomainConfig slbConfigs = domainImpl.configs;
                            String body = (String) response.b;
                            if (body == null) {
                                body = "";
                            }
                            DomainsResult domainsResult;
                            try {
                                // The expected shape is {"data":{"value":{...}}}. A missing data
                                // or value object, an empty map, or a JSON error becomes a
                                // Failure, and the next slb url is tried.
                                JSONObject data = new JSONObject(body).optJSONObject("data");
                                JSONObject value;
                                if (data == null) {
                                    value = null;
                                } else {
                                    value = data.optJSONObject("value");
                                }
                                if (value != null) {
                                    Map<String, String> domains =
                                            (Map<String, String>) ApmUtils.parseDomains4(value, slbConfigs).component2();
                                    if (domains == null || domains.isEmpty()) {
                                        domainsResult = new DomainsResult.Failure(new Throwable("Domains is null."));
                                    } else {
                                        domainsResult = new DomainsResult.Success(domains);
                                    }
                                } else {
                                    domainsResult = new DomainsResult.Failure(new Throwable("Domains is null."));
                                }
                            } catch (Throwable e) {
                                domainsResult = new DomainsResult.Failure(e);
                            }
                            if (domainsResult instanceof DomainsResult.Success) {
                                DomainStore domainStore = domainImpl.getDomainStore();
                                DomainsResult.Success success = (DomainsResult.Success) domainsResult;
                                domainStore.saveDomains(success.domains);
                                domainImpl.getDomainMap().putAll(success.domains);
                                // This leaves the while loop and falls through to refreshed =
                                // true.
                                break;
                            }
                            if (!(domainsResult instanceof DomainsResult.Failure)) {
                                throw new NoWhenBranchMatchedException();
                            }
                            continue;
                        }
                        // Reached when response.a() is false. After the alert the loop goes on to
                        // the next slb url. A null message is sent as "".
                        try {
                            String appLabel = ApmUtils.getAppLabel(domainImpl.context);
                            String label = appLabel == null ? "" : appLabel;
                            boolean z = !domainImpl.getDomainStore().hasReportedRefreshError();
                            String slbUrlString = slbUrl.toString();
                            String message = response.a.d;
                            Result.constructor_impl(DingdingServerKt.sendDingdingAlert(label, z, slbUrlString,
                                    message == null ? "" : message, ApmUtils.getNetworkType(domainImpl.context),
                                    domainImpl.configs));
                        } catch (Throwable th) {
                            Result.constructor_impl(ResultKt.createFailure(th));
                        }
                    } else {
                        IKLog.e("BrilaDor",
                                new StringBuilder("Update slb domains fail: ").append(Result.exceptionOrNull_impl(result))
                                        .append(", url: ").append(slbUrl).toString(), new Object[0]);
                        domainImpl.domainUpdateListener.onRequestFailure(slbUrl.toString(), costMs,
                                Result.exceptionOrNull_impl(result));
                    }
                }
            }
            refreshed = true;
        }

        if (refreshed) {
            domainImpl.domainUpdateListener.onRefreshSuccess();
            Object msgCenter;
            try {
                // This probes for the long connection module. If the class is missing, the
                // exception is captured and the socket receiver is not notified.
                msgCenter = Result.constructor_impl(Class.forName("com.wellara.conn.core.msgcenter.MsgCenter"));
            } catch (Throwable th) {
                msgCenter = Result.constructor_impl(ResultKt.createFailure(th));
            }
            // Only notify the socket receiver when the long connection module is present
            if (Result.isSuccess_impl(msgCenter)) {
                SocketReceiver receiver = (SocketReceiver) domainImpl.socketReceiver.getValue();
                // Removing the pending message first means repeated refreshes within 2000 ms
                // collapse into one message, sent 2000 ms after the latest refresh.
                receiver.getHandler().removeMessages(0);
                receiver.getHandler().sendEmptyMessageDelayed(0, 2000L);
            }
            IKLog.d("BrilaDor", "Refresh domains success.", new Object[0]);
        } else {
            domainImpl.domainUpdateListener.onRefreshFail();
            IKLog.d("BrilaDor", "Refresh domains fail.", new Object[0]);
            // The full-failure alert goes out only once per store. The flag is saved even if
            // sending threw, so later failures send no alert.
            if (!domainImpl.getDomainStore().hasReportedRefreshError()) {
                try {
                    String appLabel = ApmUtils.getAppLabel(domainImpl.context);
                    Result.constructor_impl(DingdingServerKt.sendDingdingAlert(appLabel == null ? "" : appLabel, true,
                            CollectionsKt.joinToString(domainImpl.configs.buildSlbUrls(), ", ", "", "", -1, "...",
                                    BrilaDorImpl$startRefreshDomains$1$1$1.INSTANCE),
                            "第一次启动域名刷新失败", ApmUtils.getNetworkType(domainImpl.context),
                            domainImpl.configs));
                } catch (Throwable th) {
                    Result.constructor_impl(ResultKt.createFailure(th));
                }

                DomainStore domainStore = domainImpl.getDomainStore();
                domainStore.getMmkv().putBoolean("has_reported_refresh_error", true);
                domainStore.getMmkv().n();
            }
        }
    }
}
