/*
 * Offers one static hook per OkHttp call stage, seventeen in all. Each hook takes the listener it
 * acts for, the Call and that stage's data. None of the bodies does anything with its arguments,
 * so a call to any hook has no effect and returns at once.
 */
package app.network.quality.events;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.Handshake;
import okhttp3.Protocol;

public final class NetworkEventLogger {

    /**
     * Static, so callers need no logger instance; the listener is passed in rather than held.
     */
    public static void onCallStart(NetworkEventListener listener, Call call) {
    }

    public static void onCallEnd(NetworkEventListener listener, Call call) {
    }

    /**
     * Unlike the listener's onConnectionAcquired, this takes the address, proxy and protocol
     * instead of a Connection.
     */
    public static void onConnectionAcquired(NetworkEventListener listener, Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
    }

    public static void onConnectStart(NetworkEventListener listener, Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    }

    public static void onConnectionReleased(NetworkEventListener listener, Call call, Connection connection) {
    }

    /**
     * The list is raw, so it accepts elements of any type.
     */
    public static void onDnsResolved(NetworkEventListener listener, Call call, String domainName, List inetAddressList) {
    }

    public static void onDnsStart(NetworkEventListener listener, Call call, String domain) {
    }

    public static void onRequestBodyEnd(NetworkEventListener listener, Call call, long byteCount) {
    }

    public static void onRequestHeadersStart(NetworkEventListener listener, Call call) {
    }

    public static void onRequestHeadersEnd(NetworkEventListener listener, Call call, Request request) {
    }

    public static void onRequestBodyStart(NetworkEventListener listener, Call call) {
    }

    public static void onResponseBodyEnd(NetworkEventListener listener, Call call, long byteCount) {
    }

    public static void onResponseHeadersStart(NetworkEventListener listener, Call call) {
    }

    public static void onResponseHeadersEnd(NetworkEventListener listener, Call call, Response response) {
    }

    public static void onSecureConnectStart(NetworkEventListener listener, Call call) {
    }

    /**
     * Receives the Handshake produced when TLS setup finished.
     */
    public static void onSecureConnectEnd(NetworkEventListener listener, Call call, Handshake handshake) {
    }

    public static void onResponseBodyStart(NetworkEventListener listener, Call call) {
    }
}
