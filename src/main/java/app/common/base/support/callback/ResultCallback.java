/*
 * Callback that delivers an integer code, a message and a string payload.
 */
package app.common.base.support.callback;

public interface ResultCallback {
    void onResult(int code, String message, String data);
}
