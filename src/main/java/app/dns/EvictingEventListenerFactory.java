package app.dns;

import android.text.TextUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import k.a0;
import k.e0;
import k.z;

import app.network.quality.events.NetworkEventListener;
import app.sdk.core.network.quality.events.NetworkEventListenerDefaults;
import okhttp3.ConnectionPool;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.internal.connection.RealConnection;

/**
 * Builds one listener per call. It only acts when config.mode is 2: it then drops cached addresses
 * that just failed and stops pooled connections to them from taking new streams.
 */
public class EvictingEventListenerFactory implements NetworkEventListener.Factory {
    public final DnsConfig config;

    public EvictingEventListenerFactory(DnsConfig dnsConfig) {
        this.config = dnsConfig;
    }

    @Override
    public NetworkEventListener create(final k.f_2 call) {
        return new NetworkEventListener() {
            // The last remote IP this call acquired or failed to connect to. It is null until one
            // of those callbacks fires, or if mode is not 2.
            public String lastAddress;

            @Override
            public void onConnectionAcquired(k.f_2 call, k.k_2 connection) {
                if (EvictingEventListenerFactory.this.config.mode == 2) {
                    // This is recorded on every acquire, so a later onCallFailed sees the address
                    // the call most recently used.
                    this.lastAddress = addressOf(connection);
                }
            }

            @Override
            public void onConnectFailed(k.f_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException e) {
                if (EvictingEventListenerFactory.this.config.mode == 2) {
                    // A connect failure overwrites the acquired address. This makes the failing IP
                    // the one that gets evicted.
                    this.lastAddress = hostOf(inetSocketAddress);
                }
            }

            @Override
            public void onCallFailed(k.f_2 call, IOException exception) {
                ConnectionPool connectionPool;
                String host = null;
                DnsConfigFetcher dnsConfigFetcher = DnsConfigFetcher.INSTANCE;
                if (EvictingEventListenerFactory.this.config.mode != 2) {
                    return;
                }
                // Only timeouts and connect failures trigger eviction. Any other IOException
                // leaves the caches and the pool untouched.
                if (exception instanceof SocketTimeoutException || (exception instanceof ConnectException)) {
                    // Any null link in the chain leaves host null. The empty check below then
                    // skips cache removal for it.
                    if (!(call == null || call.f() == null || call.f().b == null)) {
                        host = call.f().b.e;
                    }
                    DnsOptimizer dnsOptimizer = DnsOptimizer.INSTANCE;
                    if (dnsOptimizer.isCachedIp(host, this.lastAddress)) {
                        String failedAddress = this.lastAddress;
                        Objects.requireNonNull(dnsOptimizer);
                        // Drop cached entries that point at the address that just failed
                        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(failedAddress)) {
                            CachedAddress cachedAddress = dnsOptimizer.configs.get(host);
                            // An entry is removed only if it still points at the failed address.
                            // An entry already replaced with a new address survives.
                            if (cachedAddress != null && failedAddress.equals(cachedAddress.address)) {
                                dnsOptimizer.configs.remove(host);
                            }
                            CachedAddress ipv6Address = dnsOptimizer.ipv6Configs.get(host);
                            if (ipv6Address != null && failedAddress.equals(ipv6Address.address)) {
                                dnsOptimizer.ipv6Configs.remove(host);
                            }
                        }
                        String staleAddress = this.lastAddress;
                        z httpClient = dnsConfigFetcher.httpClient;
                        if (!(httpClient == null || (connectionPool = httpClient.b) == null)) {
                            // Mark pooled connections to the failed address so they take no new streams
                            try {
                                // This reads the pool's private deque by name. If the field is
                                // renamed or has another type, it throws into the catch below.
                                Field declaredField = connectionPool.getClass().getDeclaredField("connections");
                                declaredField.setAccessible(true);
                                Iterator it = ((Deque) declaredField.get(connectionPool)).iterator();
                                while (it.hasNext()) {
                                    RealConnection connection = (RealConnection) it.next();
                                    if (connection != null) {
                                        String connectionAddress = addressOf(connection);
                                        if (connectionAddress != null && connectionAddress.equals(staleAddress)) {
                                            Field declaredField2 = connection.getClass().getDeclaredField("noNewStreams");
                                            declaredField2.setAccessible(true);
                                            // In OkHttp, noNewStreams keeps the pool from handing
                                            // this connection to new calls. Streams already open
                                            // on it can still finish.
                                            declaredField2.set(connection, Boolean.TRUE);
                                        }
                                    }
                                }
                            } catch (Throwable error) {
                                connectionPool.evictAll();
                                error.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Returns null when the connection has no route.
            public final String addressOf(k.k_2 connection) {
                if (connection.route() != null) {
                    return hostOf(connection.route().c);
                }
                return null;
            }

            @Override
            public void onResponseHeadersStart(k.f_2 call) {
                NetworkEventListenerDefaults.onResponseHeadersStart(this, call);
            }

            @Override
            public void onConnectEnd(k.f_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
                NetworkEventListenerDefaults.onConnectEnd(this, call, inetSocketAddress, proxy, protocol);
            }

            @Override
            public void onRequestHeadersEnd(k.f_2 call, a0 request) {
                NetworkEventListenerDefaults.onRequestHeadersEnd(this, call, request);
            }

            @Override
            public void onConnectionReleased(k.f_2 call, k.k_2 connection) {
                NetworkEventListenerDefaults.onConnectionReleased(this, call, connection);
            }

            @Override
            public void onConnectStart(k.f_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
                NetworkEventListenerDefaults.onConnectStart(this, call, inetSocketAddress, proxy);
            }

            @Override
            public void onResponseBodyEnd(k.f_2 call, long byteCount) {
                NetworkEventListenerDefaults.onResponseBodyEnd(this, call, byteCount);
            }

            @Override
            public void onCallStart(k.f_2 call) {
                NetworkEventListenerDefaults.onCallStart(this, call);
            }

            @Override
            public void onResponseHeadersEnd(k.f_2 call, e0 response) {
                NetworkEventListenerDefaults.onResponseHeadersEnd(this, call, response);
            }

            @Override
            public void onDnsEnd(k.f_2 call, String domainName, List addresses) {
                NetworkEventListenerDefaults.onDnsEnd(this, call, domainName, addresses);
            }

            @Override
            public void onResponseBodyStart(k.f_2 call) {
                NetworkEventListenerDefaults.onResponseBodyStart(this, call);
            }

            @Override
            public void onCallEnd(k.f_2 call) {
                NetworkEventListenerDefaults.onCallEnd(this, call);
            }

            @Override
            public void onRequestHeadersStart(k.f_2 call) {
                NetworkEventListenerDefaults.onRequestHeadersStart(this, call);
            }

            @Override
            public void onRequestBodyEnd(k.f_2 call, long byteCount) {
                NetworkEventListenerDefaults.onRequestBodyEnd(this, call, byteCount);
            }

            @Override
            public void onSecureConnectEnd(k.f_2 call, Handshake handshake) {
                NetworkEventListenerDefaults.onSecureConnectEnd(this, call, handshake);
            }

            @Override
            public void onSecureConnectStart(k.f_2 call) {
                NetworkEventListenerDefaults.onSecureConnectStart(this, call);
            }

            @Override
            public void onDnsStart(k.f_2 call, String domainName) {
                NetworkEventListenerDefaults.onDnsStart(this, call, domainName);
            }

            @Override
            public void onRequestBodyStart(k.f_2 call) {
                NetworkEventListenerDefaults.onRequestBodyStart(this, call);
            }

            // Returns the textual IP, not a hostname. It is null for a null address or an
            // unresolved InetSocketAddress.
            public final String hostOf(InetSocketAddress inetSocketAddress) {
                if (inetSocketAddress == null || inetSocketAddress.getAddress() == null) {
                    return null;
                }
                return inetSocketAddress.getAddress().getHostAddress();
            }
        };
    }
}
