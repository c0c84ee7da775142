/*
 * Declares callbacks for the stages of one OkHttp Call: DNS lookup, TCP connect and TLS handshake,
 * connection acquire and release, request and response headers and bodies, and the end or failure
 * of the call. The nested Factory builds a listener for each new Call, so an implementation can
 * keep state that belongs to that call alone.
 */
package app.network.quality.events;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.Handshake;
import okhttp3.Protocol;

public interface NetworkEventListener {
    void onCallStart(Call call);

    /**
     * Reports the address and proxy that were connected through, plus the protocol agreed on for
     * the connection.
     */
    void onConnectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol);

    void onConnectionAcquired(Call call, Connection connection);

    void onRequestHeadersEnd(Call call, Request request);

    void onConnectionReleased(Call call, Connection connection);

    void onConnectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy);

    /**
     * byteCount is the size of the request body that was sent.
     */
    void onRequestBodyEnd(Call call, long byteCount);

    void onRequestHeadersStart(Call call);

    void onResponseHeadersEnd(Call call, Response response);

    /**
     * 连接失败调用
     */
    void onConnectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe);

    /**
     * Gets the host name that was looked up and the addresses found for it.
     */
    void onDnsResolved(Call call, String domainName, List<InetAddress> inetAddressList);

    void onRequestBodyStart(Call call);

    void onResponseHeadersStart(Call call);

    void onSecureConnectStart(Call call);

    void onResponseBodyEnd(Call call, long byteCount);

    void onSecureConnectEnd(Call call, Handshake handshake);

    void onCallFailed(Call call, IOException ioe);

    void onResponseBodyStart(Call call);

    void onDnsStart(Call call, String domainName);

    void onCallEnd(Call call);


    // Factory start ------------------------------------------

    interface Factory {
        /**
         * Creates a listener for a newly-created call.
         * 为新创建的call创建一个对应的网络监听器
         *
         * @param call
         * @return 监听对象
         */
        NetworkEventListener create(Call call);
    }

    // Factory end ------------------------------------------
}
