/*
 * Listener that receives an integer code, a message and string data.
 */
package app.common.base.support.callback;

public interface ResultListener {
    void onResult(int code, String message, String data);
}
