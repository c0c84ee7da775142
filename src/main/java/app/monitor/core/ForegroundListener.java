/*
 * Callbacks for the app moving to the background or the foreground.
 */
package app.monitor.core;

public interface ForegroundListener {
    void onBackground();

    void onForeground();
}
