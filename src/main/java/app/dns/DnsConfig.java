package app.dns;

import app.network.quality.events.NetworkEventListener;

public class DnsConfig {
    public static final DnsConfig DEFAULT = new DnsConfig();
    public NetworkEventListener.Factory listener;
    /**
     * Value 2 turns on eviction in EvictingEventListenerFactory. Listeners reread it on every
     * callback.
     */
    public volatile int mode;
}
