/*
 * Upload listener whose finish hands over the trace id and raw OkHttp Response, as well as byte
 * progress.
 */
package com.wellara.core.network.api;

import com.wellara.core.network.http.Progressive;

import okhttp3.Response;

public interface ProgressListenerV3 extends Progressive {
    void onStart();

    void onFinished(String traceId, Response response);

    void onFailure(int code, String message);
}
