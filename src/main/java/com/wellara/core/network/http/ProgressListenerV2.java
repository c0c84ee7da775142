/*
 * Like ProgressListener, but the finish carries the raw OkHttp Response.
 */
package com.wellara.core.network.http;

import okhttp3.Response;

public interface ProgressListenerV2 extends Progressive {
    void onStart();

    void onFinished(Response response);

    void onFailure(int code, String message);
}
