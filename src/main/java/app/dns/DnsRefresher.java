package app.dns;

import android.os.Handler;

/**
 * Keep our cached values up to date if we are observing changes.
 */
public class DnsRefresher implements IpFlags.ConfigListener {
    public final DnsConfigFetcher fetcher;

    /**
     * Enabling fetches at once. Disabling removes pending message 1, the refresh tick, so polling
     * stops.
     */
    public void notify(boolean enabled) {
        if (enabled) {
            fetcher.fetchConfig();
        } else {
            Handler handler = DnsConfigFetcher.handler;
            if (handler != null) {
                handler.removeMessages(1);
            }
        }
    }

    /**
     * Constructs a new refresher for our cache.
     *
     * @param fetcher the object for fetching our cache
     */
    public DnsRefresher(DnsConfigFetcher fetcher) {
        this.fetcher = fetcher;
    }
}
