/*
 * Times each phase of an OkHttp call and records it in a NetworkLogModel. FACTORY builds one
 * listener per call, OkHttp invokes the callbacks in call order, and each callback stamps a
 * System.nanoTime field, derives millisecond durations from earlier stamps and forwards the event
 * to per-call NetworkEventListeners made by the static factories. At callEnd or callFailed the log
 * gets its cost and total times, an RTT report may go to IkNetQualityEvaluator, quality scores are
 * copied in, and the log goes to NetworkQualityTracker unless the path is /log/upload. A phase
 * that never ran leaves its stamp at 0.
 */
package network.quality.events;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.dns.DnsOptimizer;
import app.net.report.HttpReport;
import app.net.report.NetQualityReport;
import app.web.ServiceUtils;

import app.network.quality.listener.NetworkEventMarker;
import app.network.quality.events.NetworkEventListener;
import app.network.quality.track.NetworkQualityTracker;

import com.quavatro.iknetevaluator.IkNetQualityEvaluator;
import com.quavatro.ingkee.network.quality.track.NetworkLogModel;
import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;

import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkQualityListener extends EventListener {

    /**
     * Registered factories; each call's listener set is built from them at creation by iterating a
     * snapshot, so a factory added later applies only to calls created afterwards.
     */
    public static CopyOnWriteArrayList<NetworkEventListener.Factory> listenerFactories = new CopyOnWriteArrayList<>();
    /**
     * Only whether it is null is read here: when null, connectionAcquired records dnsOptimize as
     * -1 without asking DnsOptimizer.
     */
    public static NetworkEventMarker dnsOptimizer;

    /**
     * Per-call listeners that get every callback after this class has updated the log; the list
     * FACTORY builds never holds null entries.
     */
    public ArrayList<NetworkEventListener> listeners;
    /**
     * OkHttp calls this once per Call; it asks each non-null registered factory for a listener,
     * keeps the non-null results and creates a fresh NetworkQualityListener, so no timing state is
     * shared between calls.
     */
    public static final EventListener.Factory FACTORY = new EventListener.Factory() {
        @Override
        public EventListener create(Call call) {

            // Ids start at 1 and grow by one for every created call, since the single FACTORY
            // instance owns the counter.
            long callId = this.callIdCounter.getAndIncrement();
            ArrayList listeners = new ArrayList();
            Iterator iterator = listenerFactories.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener.Factory factory = (NetworkEventListener.Factory) iterator.next();
                NetworkEventListener listener = null;
                if (factory != null) {
                    listener = factory.create(call);
                }

                if (listener != null) {
                    listeners.add(listener);
                }
            }

            return new NetworkQualityListener(callId, call.request().url(), System.nanoTime(),  listeners);
        }

        private final AtomicLong callIdCounter = new AtomicLong(1L);

    };
    /**
     * Mutable record for this call; the callbacks fill its string fields and the same object is
     * handed to NetworkQualityTracker at the end.
     */
    public NetworkLogModel log;
    public Uri uri;
    /**
     * Timestamps from System.nanoTime, 0 until the matching event fires; only differences between
     * stamps of this call are meaningful.
     */
    public long callStartTime;
    public long dnsStartTime;
    public long dnsEndTime;
    public long connectStartTime;
    public long connectEndTime;
    public long connectFailTime;
    public long secureStartTime;
    public long secureEndTime;
    public long requestStartTime;
    public long requestEndTime;
    public long responseStartTime;
    public long responseEndTime;
    public long callEndTime;
    public long callFailTime;
    public long responseHeadersEndTime;
    /**
     * Set only by connectStart, so it stays false when OkHttp reuses a pooled connection; the cost
     * and block calculations switch on it.
     */
    public boolean connectStarted;

    /**
     * Parses the URL once so host, path, scheme and later the xid query parameter all come from
     * the same Uri; fetchStart is wall-clock milliseconds, unlike the nanoTime stamps.
     */
    public NetworkQualityListener(long callId, HttpUrl okHttpRequest, long nanoTime, ArrayList<NetworkEventListener> listeners) {
        this.log = new NetworkLogModel();
        this.uri = Uri.parse(okHttpRequest.toString());
        this.listeners = listeners;

        this.log.fetchStart = String.valueOf(System.currentTimeMillis());
        this.log.reqHost = uri.getHost();
        this.log.reqPath = uri.getPath();
        this.log.reqScheme = uri.getScheme();
    }

    @Override
    public void callStart(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");
        // Base stamp for task and total, so those values rely on callStart firing before the other
        // callbacks.
        this.callStartTime = System.nanoTime();
        this.log.reqMethod = call.request().method();
        this.logEvent("callStart");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while(iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener)iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onCallStart(call);
            }
        }
    }

    @Override
    public void callFailed(Call call, IOException ex) {
        super.callFailed(call, ex);
        // Maps the exception to a 1xxx code in respCode before the report below parses it; an
        // unmatched exception leaves respCode as set earlier, such as the HTTP status from
        // responseHeadersEnd.
        setErrorCode(ex);
        this.callFailTime = System.nanoTime();
        // With a new connection, cost runs from DNS start when DNS finished (log.dns set) and
        // otherwise from connect start. Example: dnsStart at 10 ms and failure at 90 ms after
        // dnsEnd gives cost 80.0.
        if (this.connectStarted) {

            if(!TextUtils.isEmpty(this.log.dns)){
                this.log.cost = String.valueOf((callFailTime - dnsStartTime) / 1000000.0D);
            }else {
                this.log.cost = String.valueOf((callFailTime - connectStartTime) / 1000000.0D);
            }

        } else {
            // Without a new connection, cost starts at the first stamp that is set among request
            // start, DNS start and call start; e.g. failure at 40 ms with only callStart at 0
            // gives 40.0.
            long costStartTime = requestStartTime != 0 ? requestStartTime : (dnsStartTime != 0 ? dnsStartTime : callStartTime);
            this.log.cost = String.valueOf((callFailTime - costStartTime) / 1000000.0D);
        }

        // ucost mirrors cost, while total always spans the whole call from callStart.
        this.log.ucost = this.log.cost;
        this.log.total = String.valueOf((callFailTime - callStartTime) / 1000000.0D);

        try {
            // A null, empty or non-numeric respCode, or a non-numeric respSize, throws here, and
            // the catch skips the report. A null or empty respSize counts as 0.
            int responseCode = Integer.parseInt(log.respCode);

            // Only timeouts (1003) and unknown-host errors (1004), as mapped by setErrorCode,
            // produce an RTT report on failure; the first argument is a fixed 10000.0 where
            // callEnd passes the measured header time.
            if (responseCode == 1003 || responseCode == 1004) {
                double downloadPackageSize = TextUtils.isEmpty(log.respSize) ? 0.0D : (double) Long.parseLong(log.respSize) / 1024.0D;
                // Transport time is call start to request start minus the DNS and connect
                // durations. Example: call at 0, DNS 0 to 5 ms, connect 5 to 25 ms, request at 30
                // ms gives 30 - 5 - 20 = 5.0 ms.
                double transportRttMs = (requestStartTime - callStartTime - (dnsEndTime - dnsStartTime) - (connectEndTime - connectStartTime)) / 1000000.0D;
                HttpReport httpReport = new HttpReport(10000.0D, downloadPackageSize, transportRttMs);
                httpReport.statusCode = responseCode;
                IkNetQualityEvaluator.getInstance().updateRttReport(httpReport);
            }
        } catch (Exception exception) {
        }
        // Read after the optional report update, so the copied scores reflect the evaluator's
        // state at the end of this call.
        NetQualityReport quality = IkNetQualityEvaluator.getInstance().getNetQuality();
        this.log.netStatus = quality.getNetQuality();
        this.log.delayScore = String.valueOf(quality.jitterEvaluation);
        this.log.stabilityScore = String.valueOf(quality.lossEvaluation);
        this.log.waitScore = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

        logEvent("callFailed");
        // Calls to the /log/upload path are not added to the tracker; all other paths are, after
        // the debug print in logEvent.
        if (!TextUtils.equals(log.reqPath, "/log/upload")) {
            NetworkQualityTracker.INSTANCE.addLog(log);
        }

        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while(iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener)iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onCallFailed(call, ex);
            }
        }
    }

    /**
     * 请求成功结束后统计耗时并记录日志
     */
    @Override
    public void callEnd(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");

        this.callEndTime = System.nanoTime();
        // Same cost rule as callFailed for a new connection; on a reused connection cost runs from
        // requestHeadersStart, so it covers only the request and response.
        if (this.connectStarted) {
            if(!TextUtils.isEmpty(this.log.dns)){
                this.log.cost = String.valueOf((callEndTime - dnsStartTime) / 1000000.0D);
            }else {
                this.log.cost = String.valueOf((callEndTime - connectStartTime) / 1000000.0D);
            }

        } else {
            this.log.cost = String.valueOf((callEndTime - requestStartTime) / 1000000.0D);
        }

        this.log.ucost = this.log.cost;
        this.log.total = String.valueOf((callEndTime - callStartTime) / 1000000.0D);

        try {
            int responseCode = Integer.parseInt(log.respCode);
            // Client errors (400 to 499) produce no report; any other parsed status reports header
            // RTT, size in KiB and transport time. Example: Content-Length 2048 gives 2.0 KiB.
            if (responseCode >= 400 && responseCode < 500) {
            } else {
                // A response without Content-Length leaves respSize null, so parseLong throws and
                // the catch skips the report; a null or non-numeric respCode is skipped the same
                // way.
                double downloadPackageSize = (double) Long.parseLong(log.respSize) / 1024.0D;
                // Header RTT spans request headers start to response headers end; e.g. 100 ms to
                // 180 ms gives 80.0.
                double responseHeaderRttMs = (responseHeadersEndTime - requestStartTime) / 1000000.0D;
                double transportRttMs = (requestStartTime - callStartTime - (dnsEndTime - dnsStartTime) - (connectEndTime - connectStartTime)) / 1000000.0D;
                HttpReport httpReport = new HttpReport(responseHeaderRttMs, downloadPackageSize, transportRttMs);
                httpReport.statusCode = responseCode;
                IkNetQualityEvaluator.getInstance().updateRttReport(httpReport);
            }
        } catch (Exception exception) {
        }

        NetQualityReport netQuality = IkNetQualityEvaluator.getInstance().getNetQuality();
        this.log.netStatus = netQuality.getNetQuality();
        this.log.delayScore = String.valueOf(netQuality.jitterEvaluation);
        this.log.stabilityScore = String.valueOf(netQuality.lossEvaluation);
        this.log.waitScore = String.valueOf(IkNetQualityEvaluator.getInstance().getLocalCongestionScore());

        logEvent("callEnd");
        if (!TextUtils.equals(log.reqPath, "/log/upload")) {
            NetworkQualityTracker.INSTANCE.addLog(log);
        }

        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onCallEnd(call);
            }
        }
    }

    @Override
    public void dnsStart(Call call, String domain) {
        super.dnsStart(call, domain);

        dnsStartTime = System.nanoTime();
        // task is the wait before the first network step; DNS start sets it unconditionally, while
        // connectStart and requestHeadersStart fill it only if it is still empty.
        this.log.task = this.formatSeconds(dnsStartTime - callStartTime);

        logEvent("dnsStart");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onDnsStart(call, domain);
            }
        }
    }

    @Override
    public void dnsEnd(Call call, String domain, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domain, inetAddressList);
        this.dnsEndTime = System.nanoTime();
        // A non-empty dns field later tells callEnd and callFailed that DNS finished, so their
        // cost is measured from DNS start.
        this.log.dns = this.formatSeconds(dnsEndTime - dnsStartTime);
        logEvent("dnsEnd");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onDnsResolved(call, domain, inetAddressList);
            }
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        this.connectStartTime = System.nanoTime();
        // Keeps the DNS-based task value when a DNS event came first; otherwise task is measured
        // up to connect start.
        if (TextUtils.isEmpty(this.log.task)) {
            this.log.task = this.formatSeconds(connectStartTime - callStartTime);
        }

        this.connectStarted = true;
        // conReused is written only here, as 0 when a new connection opens; on reuse this listener
        // leaves it untouched.
        this.log.conReused = "0";
        this.logEvent("connectStart");

        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onConnectStart(call, inetSocketAddress, proxy);
            }
        }

    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ex) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ex);
        setErrorCode(ex);
        this.connectFailTime = System.nanoTime();

        // connect is overwritten by each connectFailed or connectEnd, so after a retry on another
        // route it holds the last attempt's time, measured from the latest connectStart.
        this.log.connect = this.formatSeconds(connectFailTime - connectStartTime);
        logEvent("connectFailed");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onConnectFailed(call, inetSocketAddress, proxy, protocol, ex);
            }
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        // connectEndTime feeds block and the transport time; it stays 0 on a reused connection, so
        // the connect term then drops out of the transport sum.
        this.connectEndTime = System.nanoTime();
        this.log.connect = this.formatSeconds(connectEndTime - connectStartTime);
        logEvent("connectEnd");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onConnectEnd(call, inetSocketAddress, proxy, protocol);
            }
        }
    }

    @Override
    public void secureConnectStart(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");

        this.secureStartTime = System.nanoTime();
        this.logEvent("secureConnectStart");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onSecureConnectStart(call);
            }
        }
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        Intrinsics.checkNotNullParameter(call, "call");

        this.secureEndTime = System.nanoTime();
        // secureConnect is the TLS handshake time; plain HTTP calls fire neither secure callback
        // and leave it unset.
        this.log.secureConnect = this.formatSeconds(secureEndTime - secureStartTime);
        this.logEvent("secureConnectEnd");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onSecureConnectEnd(call, handshake);
            }
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        long connectionAcquired = System.nanoTime();

        try {
            // The cast, getAddress or getHostAddress can fail for an unexpected socket; the catch
            // prints it and skips ip and dnsOptimize, while protocol and TLS below are still
            // recorded.
            InetSocketAddress inetSocketAddress = (InetSocketAddress) connection.socket().getRemoteSocketAddress();
            InetAddress ipAddress = inetSocketAddress.getAddress();
            this.log.ip = ipAddress.getHostAddress();

            // 判断连接的ip是否来自DNS优化结果
            if (dnsOptimizer == null) {
                // dnsOptimize is -1 when no dnsOptimizer marker is set, 0 when host or ip is
                // missing, and otherwise 1 only if DnsOptimizer has this ip cached for the host.
                log.dnsOptimize = "-1";
            } else if (TextUtils.isEmpty(log.reqHost) || TextUtils.isEmpty(log.ip)) {
                log.dnsOptimize = "0";
            } else {
                log.dnsOptimize = DnsOptimizer.INSTANCE.isCachedIp(this.log.reqHost, this.log.ip) ? "1" : "0";
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }

        this.log.netProtocolName = connection.protocol().toString();
        Handshake handshake = connection.handshake();
        // Only TLS connections have a handshake, so tlsProtocolVersion stays unset for plain HTTP.
        if (handshake != null) {
            this.log.tlsProtocolVersion = handshake.tlsVersion().javaName();
        }


        logEvent("connectionAcquired");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onConnectionAcquired(call, connection);
            }
        }

    }

    /**
     * Only forwards the event; no log field is written here.
     */
    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        long connectionReleased = System.nanoTime();

        logEvent("connectionReleased");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onConnectionReleased(call, connection);
            }
        }

    }

    @Override
    public void requestHeadersStart(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");
        this.requestStartTime = System.nanoTime();
        if (this.connectStarted) {
            // block is the gap between connect end and the first request header write, measured
            // only when this call opened the connection.
            this.log.block = this.formatSeconds(requestStartTime - connectEndTime);
        }

        if (TextUtils.isEmpty(this.log.task)) {
            this.log.task = this.formatSeconds(requestStartTime - callStartTime);
        }

        // reqStart is wall-clock milliseconds, comparable with fetchStart but not with the
        // nanoTime-based durations.
        this.log.reqStart = String.valueOf(System.currentTimeMillis());

        this.logEvent("requestHeadersStart");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onRequestHeadersStart(call);
            }
        }
    }

    /**
     * Only forwards the event; no log field is written here.
     */
    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        long requestHeadersEnd = System.nanoTime();

        logEvent("requestHeadersEnd");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onRequestHeadersEnd(call, request);
            }
        }

    }

    /**
     * Only forwards the event; no log field is written here.
     */
    @Override
    public void requestBodyStart(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");
        long requestBodyStart2 = System.nanoTime();
        this.logEvent("requestBodyStart");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onRequestBodyStart(call);
            }
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        Intrinsics.checkNotNullParameter(call, "call");

        this.requestEndTime = System.nanoTime();
        // reqCost covers headers and body from requestHeadersStart; requests without a body never
        // reach this callback, leaving reqCost and totalBytesSent unset.
        this.log.reqCost = this.formatSeconds(requestEndTime - requestStartTime);
        this.log.totalBytesSent = String.valueOf(byteCount);

        this.logEvent("requestBodyEnd");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onRequestBodyEnd(call, byteCount);
            }
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");

        // responseStartTime is the base for resCost in responseBodyEnd.
        this.responseStartTime = System.nanoTime();
        this.logEvent("responseHeadersStart");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onResponseHeadersStart(call);
            }
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response cachedResponse) {
        super.responseHeadersEnd(call, cachedResponse);
        this.responseHeadersEndTime = System.nanoTime();

        // Both values are wall-clock milliseconds taken from the Response, unlike the nanoTime
        // stamps.
        long sentRequestAtMillis = cachedResponse.sentRequestAtMillis();
        long receivedResponseAtMillis = cachedResponse.receivedResponseAtMillis();

        this.log.reqTime = String.valueOf(sentRequestAtMillis);
        this.log.respTime = String.valueOf(receivedResponseAtMillis);
        // The HTTP status replaces any earlier 1xxx code from connectFailed; callEnd parses it to
        // decide on a report.
        this.log.respCode = String.valueOf(cachedResponse.code());
        Headers headers = cachedResponse.headers();

        if (headers != null) {
            // respSize is null when Content-Length is absent, e.g. for chunked responses, which
            // makes callEnd skip its report.
            this.log.respSize = headers.get("Content-Length");
        } else {
            this.log.respSize = "";
        }

        try {
            TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
            // Without tracker config the uid is empty; xid is null when the URL lacks that
            // parameter, and any failure only skips exid.
            String uid = trackerConfig != null ? trackerConfig.getUid() : "";
            String xid = uri.getQueryParameter("xid");
            String exid = ServiceUtils.encodeHeaderValue(uri.getPath(), uid, xid, String.valueOf(sentRequestAtMillis));
            this.log.exid = exid;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        this.logEvent("responseHeadersEnd");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onResponseHeadersEnd(call, cachedResponse);
            }
        }
    }

    /**
     * Only forwards the event; no log field is written here.
     */
    @Override
    public void responseBodyStart(Call call) {
        Intrinsics.checkNotNullParameter(call, "call");
        long responseBodyStart2 = System.nanoTime();
        this.logEvent("responseBodyStart");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onResponseBodyStart(call);
            }
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        Intrinsics.checkNotNullParameter(call, "call");
        this.responseEndTime = System.nanoTime();
        // resCost spans response headers start to body end; req spans request headers start to
        // body end, so it includes server wait. Example: 100 ms to 260 ms gives req 160.000.
        this.log.resCost = this.formatSeconds(responseEndTime - responseStartTime);
        this.log.req = this.formatSeconds(responseEndTime - requestStartTime);

        this.log.totalBytesReceived = String.valueOf(byteCount);

        this.logEvent("responseBodyEnd");
        ArrayList listeners = this.listeners;
        if (listeners != null) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                NetworkEventListener listener = (NetworkEventListener) iterator.next();
                if (listener == null) {
                    return;
                }

                listener.onResponseBodyEnd(call, byteCount);
            }
        }

    }

    // 将异常映射为自定义错误码
    public final void setErrorCode(IOException ex) {
        // Order matters: ConnectException, PortUnreachableException, NoRouteToHostException and
        // BindException all extend SocketException, so they are tested before the SocketException
        // branch. Example: a ConnectException gives 1010, a plain SocketException 1002.
        if (ex instanceof ConnectException) {
            this.log.respCode = "1010";
        } else if (ex instanceof SocketTimeoutException) {
            this.log.respCode = "1003";
        } else if (ex instanceof UnknownHostException) {
            this.log.respCode = "1004";
        } else if (ex instanceof ProtocolException) {
            this.log.respCode = "1005";
        } else if (ex instanceof PortUnreachableException) {
            this.log.respCode = "1006";
        } else if (ex instanceof NoRouteToHostException) {
            this.log.respCode = "1007";
        } else if (ex instanceof MalformedURLException) {
            this.log.respCode = "1008";
        } else if (ex instanceof HttpRetryException) {
            this.log.respCode = "1009";
        } else if (ex instanceof BindException) {
            this.log.respCode = "1011";
        } else if (ex instanceof SocketException) {
            this.log.respCode = "1002";
        } else if (ex != null) {
            // For other IOExceptions the message decides: Canceled gives 1001, Invalid Response
            // 1012, Permission Denied Response 1013; anything else, or a null exception, leaves
            // respCode unchanged.
            String errMsg = ex.getMessage();
            if (!TextUtils.isEmpty(errMsg) && errMsg.contains("Canceled")) {
                this.log.respCode = "1001";
            } else if (!TextUtils.isEmpty(errMsg) && errMsg.contains("Invalid Response")) {
                this.log.respCode = "1012";
            } else if (!TextUtils.isEmpty(errMsg) && errMsg.contains("Permission Denied Response")) {
                this.log.respCode = "1013";
            } else {
                return;
            }
        }
    }

    public final void logEvent(String event) {
        // Only the two final events print, and only when the tracker config is debuggable; every
        // other event name does nothing.
        if (event.equalsIgnoreCase("callEnd") || event.equalsIgnoreCase("callFailed")) {
            TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
            if (trackerConfig != null && trackerConfig.isDebuggable()) {
                Log.i("NetworkQuality", "Network info: " + this.log.toString());
            }
        }
    }

    /**
     * Divides by 1,000,000, so the result is milliseconds with three decimals; e.g. 12,345,678 ns
     * gives 12.346. Locale.CHINA fixes '.' as the decimal separator, and a formatting failure
     * returns 0.
     */
    public final String formatSeconds(long nanos) {
        try {
            return String.format(Locale.CHINA, "%.3f", new Object[]{(double) nanos / 1000000.0D});
        } catch (Exception exception) {
            return "0";
        }
    }
}
