package app.dns;

import app.network.quality.events.NetworkEventListener;
import network.quality.events.NetworkQualityListener;

public class DnsConfig {
    public static final DnsConfig DEFAULT = new DnsConfig();
    public NetworkEventListener.Factory listener;
    /**
     * Value 2 turns on eviction in EvictingEventListenerFactory. Listeners reread it on every
     * callback.
     */
    public volatile int mode;

    /**
     * Turns ip selection on: failed cached IPs are evicted from then on (mode 2, the listener
     * added to NetworkQualityListener's factories) and the config polling starts with a fetch.
     */
    public void enable() {
        mode = 2;
        if (listener == null) {
            listener = new EvictingEventListenerFactory(this);
            NetworkQualityListener.listenerFactories.add(listener);
        }
        IpFlags.enabled = 1;
        new DnsRefresher(DnsConfigFetcher.INSTANCE).notify(true);
    }
}
