/*
 * A singleton that serves only as a NetworkEventMarker and declares nothing of its own.
 */
package dns.root;

import app.network.quality.listener.NetworkEventMarker;

public final class DnsInstance implements NetworkEventMarker {
    public static final DnsInstance INSTANCE = new DnsInstance();
}
