/*
 * A Schedulable registry that adds and removes socket event listeners and exposes a session id.
 */
package app.monitor.socket;

import apm.cache.Schedulable;

public interface SocketEventRegistry extends Schedulable {
    void removeListener(SocketEventListener socketEventListener);

    String getSessionId();

    void addListener(SocketEventListener socketEventListener);
}
