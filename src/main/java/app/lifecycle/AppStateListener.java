/*
 * Callbacks that AppStateMonitor invokes when the app enters the foreground or the background.
 */
package app.lifecycle;

public interface AppStateListener {
    void onForeground();

    void onBackground();
}
