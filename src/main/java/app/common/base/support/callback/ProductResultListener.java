/*
 * Callback that delivers an integer code, a message and an integer value.
 */
package app.common.base.support.callback;

public interface ProductResultListener {
    void onProductResult(int code, String message, int value);
}
