/*
 * Listener with a no-argument start callback and an error callback that carries a code and a
 * message.
 */
package app.common.base.support.callback;

public interface StartErrorListener {
    void onError(int code, String message);

    void onStart();
}
