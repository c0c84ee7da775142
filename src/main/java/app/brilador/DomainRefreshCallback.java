/*
 * Callback set for domain refresh events: the start, success, failure and cancel of a refresh,
 * per-URL request results with their cost, log lines and pushed domain changes.
 */
package app.brilador;

public interface DomainRefreshCallback {
    void onRefreshFail();

    void onRefreshSuccess();

    void onRefreshStart();

    void onRequestFailure(String url, long costMs, Throwable error);

    void onResponse(String url, int code, long costMs, String message);

    void onRefreshCancel();

    void onLog(String message);

    /**
     * A pushed message changed the domains.
     */
    void onDomainChanged(String msg);
}
