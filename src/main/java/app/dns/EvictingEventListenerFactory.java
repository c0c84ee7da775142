/*
 * Builds one OkHttp event listener per call. While DnsConfig.mode is 2, that listener remembers
 * the last address the call connected to or failed to connect to. If the call then fails with a
 * socket timeout or a connect error, and DnsOptimizer reports that address as cached for the
 * request host, matching entries are removed from its configs and ipv6Configs maps so the next
 * CachingDns lookup skips them, and pooled connections to that address are flagged to take no new
 * streams. DnsConfig.enable sets mode 2 and registers this factory with NetworkQualityListener.
 * Every other event is forwarded to NetworkEventLogger.
 */
package app.dns;

import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.network.quality.events.NetworkEventListener;
import app.network.quality.events.NetworkEventLogger;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.ConnectionPool;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

public class EvictingEventListenerFactory implements NetworkEventListener.Factory {
    /**
     * Shared with DnsConfig; its mode is read on each event, so switching it away from 2 stops
     * address tracking and eviction for calls already in flight.
     */
    public final DnsConfig config;

    public EvictingEventListenerFactory(DnsConfig dnsConfig) {
        this.config = dnsConfig;
    }

    @Override
    public NetworkEventListener create(final Call call) {
        return new NetworkEventListener() {
            // Per-call state that is overwritten by each acquired connection or failed connect, so
            // it holds the most recent route address, or null if none was seen.
            public String lastAddress;

            @Override
            public void onConnectionAcquired(Call call, Connection connection) {
                if (EvictingEventListenerFactory.this.config.mode == 2) {
                    // Records the numeric address of the route actually used, or null when the
                    // connection has no route.
                    this.lastAddress = addressOf(connection);
                }
            }

            @Override
            public void onConnectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException e) {
                if (EvictingEventListenerFactory.this.config.mode == 2) {
                    // A failed connect replaces any earlier address with the one that failed.
                    this.lastAddress = hostOf(inetSocketAddress);
                }
            }

            @Override
            public void onCallFailed(Call call, IOException exception) {
                ConnectionPool connectionPool;
                String host = null;
                DnsConfigFetcher dnsConfigFetcher = DnsConfigFetcher.INSTANCE;
                if (EvictingEventListenerFactory.this.config.mode != 2) {
                    return;
                }
                // Only timeouts and connect exceptions count; any other I/O error leaves the
                // caches and the pool untouched.
                if (exception instanceof SocketTimeoutException || (exception instanceof ConnectException)) {
                    // Any missing link in the call, request or URL leaves host null, and that null
                    // is passed on to isCachedIp as is.
                    if (!(call == null || call.request() == null || call.request().url() == null)) {
                        host = call.request().url().host();
                    }
                    DnsOptimizer dnsOptimizer = DnsOptimizer.INSTANCE;
                    // Proceeds only when DnsOptimizer.isCachedIp accepts this pair of host and
                    // address.
                    if (dnsOptimizer.isCachedIp(host, this.lastAddress)) {
                        String failedAddress = this.lastAddress;
                        Objects.requireNonNull(dnsOptimizer);
                        // Drop cached entries that point at the address that just failed
                        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(failedAddress)) {
                            CachedAddress cachedAddress = dnsOptimizer.configs.get(host);
                            // Each map is checked on its own and loses its entry only if that
                            // entry's address equals the failed one, so a working ipv6Configs
                            // entry survives a failed configs address, for example.
                            if (cachedAddress != null && failedAddress.equals(cachedAddress.address)) {
                                dnsOptimizer.configs.remove(host);
                            }
                            CachedAddress ipv6Address = dnsOptimizer.ipv6Configs.get(host);
                            if (ipv6Address != null && failedAddress.equals(ipv6Address.address)) {
                                dnsOptimizer.ipv6Configs.remove(host);
                            }
                        }
                        String staleAddress = this.lastAddress;
                        // Uses the client held by DnsConfigFetcher; with no client or no pool, the
                        // cache eviction above still stands and only this step is skipped.
                        OkHttpClient httpClient = dnsConfigFetcher.client;
                        if (!(httpClient == null || (connectionPool = httpClient.connectionPool()) == null)) {
                            // Mark pooled connections to the failed address so they take no new streams
                            try {
                                // Reads OkHttp's private connections deque by reflection, because
                                // the public pool API has no eviction by address.
                                Field declaredField = connectionPool.getClass().getDeclaredField("connections");
                                declaredField.setAccessible(true);
                                Iterator it = ((Deque) declaredField.get(connectionPool)).iterator();
                                while (it.hasNext()) {
                                    RealConnection connection = (RealConnection) it.next();
                                    if (connection != null) {
                                        String connectionAddress = addressOf(connection);
                                        if (connectionAddress != null && connectionAddress.equals(staleAddress)) {
                                            // Setting noNewStreams keeps streams already in use
                                            // running while stopping the pool from handing this
                                            // connection to new calls.
                                            Field declaredField2 = connection.getClass().getDeclaredField("noNewStreams");
                                            declaredField2.setAccessible(true);
                                            declaredField2.set(connection, Boolean.TRUE);
                                        }
                                    }
                                }
                            } catch (Throwable error) {
                                // Any reflection failure, such as a missing field or a pool entry
                                // of another type, falls back to evicting every idle connection.
                                connectionPool.evictAll();
                                error.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Null when the connection has no route; otherwise the route's IP text, obtained
            // through hostOf.
            public final String addressOf(Connection connection) {
                if (connection.route() != null) {
                    return hostOf(connection.route().socketAddress());
                }
                return null;
            }

            @Override
            public void onResponseHeadersStart(Call call) {
                // This and the remaining callbacks hand their events to NetworkEventLogger
                // unchanged, passing this listener along.
                NetworkEventLogger.onResponseHeadersStart(this, call);
            }

            @Override
            public void onConnectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            }

            @Override
            public void onRequestHeadersEnd(Call call, Request request) {
                NetworkEventLogger.onRequestHeadersEnd(this, call, request);
            }

            @Override
            public void onConnectionReleased(Call call, Connection connection) {
                NetworkEventLogger.onConnectionReleased(this, call, connection);
            }

            @Override
            public void onConnectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                NetworkEventLogger.onConnectStart(this, call, inetSocketAddress, proxy);
            }

            @Override
            public void onResponseBodyEnd(Call call, long byteCount) {
                NetworkEventLogger.onResponseBodyEnd(this, call, byteCount);
            }

            @Override
            public void onCallStart(Call call) {
                NetworkEventLogger.onCallStart(this, call);
            }

            @Override
            public void onResponseHeadersEnd(Call call, Response response) {
                NetworkEventLogger.onResponseHeadersEnd(this, call, response);
            }

            @Override
            public void onDnsResolved(Call call, String domainName, List<InetAddress> addresses) {
                NetworkEventLogger.onDnsResolved(this, call, domainName, addresses);
            }

            @Override
            public void onResponseBodyStart(Call call) {
                NetworkEventLogger.onResponseBodyStart(this, call);
            }

            @Override
            public void onCallEnd(Call call) {
                NetworkEventLogger.onCallEnd(this, call);
            }

            @Override
            public void onRequestHeadersStart(Call call) {
                NetworkEventLogger.onRequestHeadersStart(this, call);
            }

            @Override
            public void onRequestBodyEnd(Call call, long byteCount) {
                NetworkEventLogger.onRequestBodyEnd(this, call, byteCount);
            }

            @Override
            public void onSecureConnectEnd(Call call, Handshake handshake) {
                NetworkEventLogger.onSecureConnectEnd(this, call, handshake);
            }

            @Override
            public void onSecureConnectStart(Call call) {
                NetworkEventLogger.onSecureConnectStart(this, call);
            }

            @Override
            public void onDnsStart(Call call, String domainName) {
                NetworkEventLogger.onDnsStart(this, call, domainName);
            }

            @Override
            public void onRequestBodyStart(Call call) {
                NetworkEventLogger.onRequestBodyStart(this, call);
            }

            public final String hostOf(InetSocketAddress inetSocketAddress) {
                if (inetSocketAddress == null || inetSocketAddress.getAddress() == null) {
                    return null;
                }
                return inetSocketAddress.getAddress().getHostAddress();
            }
        };
    }
}
