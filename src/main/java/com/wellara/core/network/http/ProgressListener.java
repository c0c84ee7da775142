/*
 * Upload listener with start, a bare finish and failure, plus byte progress.
 */
package com.wellara.core.network.http;

public interface ProgressListener extends Progressive {
    void onStart();

    void onFinished();

    void onFailure(int code, String message);
}
