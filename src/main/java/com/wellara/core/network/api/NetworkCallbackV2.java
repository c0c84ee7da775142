/*
 * Request outcome: the parsed result with its trace id and headers, or a failure.
 */
package com.wellara.core.network.api;

import okhttp3.Headers;

public interface NetworkCallbackV2<T> {
    void onSuccess(String traceId, Headers headers, T result);

    void onFailure(int code, String message, Throwable throwable);
}
