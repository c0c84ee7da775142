/*
 * Like the V2 callback, but success also carries the HTTP status code.
 */
package com.wellara.core.network.api;

import okhttp3.Headers;

public interface NetworkCallbackV3<T> {
    void onSuccess(String traceId, int httpCode, Headers headers, T result);

    void onFailure(int code, String message, Throwable throwable);
}
