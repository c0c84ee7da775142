/*
 * Immutable pair of an address string and its expireTime, stored in DnsOptimizer's maps and
 * compared by CachingDns.
 */
package app.dns;

public class CachedAddress {
    public final String address;
    public final long expireTime;

    public CachedAddress(String address, long expireTime) {
        this.address = address;
        this.expireTime = expireTime;
    }
}
