package com.quavatro.ingkee.log.upload.manager;

/** The outcome of one log upload, called on the main thread. */
public interface LogUploadListener {
    void onStart();

    void onProgress(long total, long current);

    void onSuccess(String url);

    void onFailure(int errCode, String message);
}
