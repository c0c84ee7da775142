/*
 * Receives either a success result or an error code with a message.
 */
package app.net;

public interface ResultCallback<R> {
    void onSuccess(R result);

    void onError(int errorCode, String errorMessage);
}
