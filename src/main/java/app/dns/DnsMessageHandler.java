/*
 * Handler callback for the fetcher's refresh thread. Each message triggers fetchConfig only while
 * IpFlags.enabled is above zero; otherwise nothing is rescheduled and the timer chain stops.
 */
package app.dns;

import android.os.Handler;
import android.os.Message;

public class DnsMessageHandler implements Handler.Callback {

    @Override
    public boolean handleMessage(Message msg) {
        DnsConfigFetcher fetcher = DnsConfigFetcher.INSTANCE;
        final boolean enable = IpFlags.enabled > 0;
        if (enable) {
            fetcher.fetchConfig();
        }
        return true;
    }

    public DnsMessageHandler(DnsConfigFetcher fetcher) {}
}
