/*
 * Receives one upload's outcome: failure with a message, success, or a retry notice.
 */
package com.quavatro.ingkee.tracker.send.base;

public interface SendCallback {
    void onFailure(String errorMsg);

    void onSuccess();

    void onRetry(String msg);
}
