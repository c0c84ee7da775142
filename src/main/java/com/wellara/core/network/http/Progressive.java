package com.wellara.core.network.http;

/**
 * Upload progress: bytes written so far of contentLength, done once all are written, progress in percent.
 */
public interface Progressive {
    void onProgress(long bytes, long contentLength, boolean done, int progress);
}
