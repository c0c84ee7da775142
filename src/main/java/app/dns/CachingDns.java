/*
 * Resolves host names for OkHttp and prefers addresses held in DnsOptimizer's configs and
 * ipv6Configs maps whenever DnsConfigFetcher has httpdnsEnabled set. Cached entries for the host
 * are turned into InetAddress objects through IpSelector.addAddress and ordered by comparing their
 * expireTime values. If nothing is cached, or no cached entry parses, it falls back to the system
 * resolver and may sort those results with Ipv6FirstComparator. An empty host, or the flag being
 * off, goes straight to the system resolver.
 */
package app.dns;

import android.text.TextUtils;

import com.quavatro.ingkee.logger.IKLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

public class CachingDns implements Dns {
    /**
     * Read on every lookup; when true, it picks the threshold ordering for cached pairs and sorts
     * system results.
     */
    public static boolean sortResults = true;

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        if (!TextUtils.isEmpty(host)) {
            DnsConfigFetcher dnsConfigFetcher = DnsConfigFetcher.INSTANCE;
            DnsOptimizer dnsOptimizer = DnsOptimizer.INSTANCE;
            if (dnsConfigFetcher.httpdnsEnabled) {
                Map<String, CachedAddress> configs = dnsOptimizer.configs;
                Map<String, CachedAddress> ipv6Configs = dnsOptimizer.ipv6Configs;
                CachedAddress cachedAddress = configs.get(host);
                CachedAddress ipv6Address = ipv6Configs.get(host);
                boolean sort = sortResults;
                ArrayList addresses = new ArrayList();
                // Skipped when neither map has the host, which leaves the list empty so the system
                // fallback runs.
                if (!(cachedAddress == null && ipv6Address == null)) {
                    String lastAddress = null;
                    if (cachedAddress != null) {
                        if (ipv6Address != null) {
                            long ipv6Time = ipv6Address.expireTime;
                            long time = cachedAddress.expireTime;
                            if (sort) {
                                // The ipv6Configs entry goes first unless its time exceeds the other one by both thresholds
                                if ((ipv6Time <= IpSelector.timeThreshold + time || ipv6Time <= ((double) time) * (IpSelector.ratioThreshold + 1.0d) ? 1 : 0) == 0) {
                                    // For example, with time 100 and ipv6Time 130, 130 is above
                                    // both 125 and 120, so the configs address leads; with 124 the
                                    // ipv6 address would lead.
                                    IpSelector.addAddress(cachedAddress.address, addresses);
                                    lastAddress = ipv6Address.address;
                                } else {
                                    IpSelector.addAddress(ipv6Address.address, addresses);
                                    lastAddress = cachedAddress.address;
                                }
                            } else {
                                // Without sorting, a tie or a larger ipv6Time puts the configs
                                // address first.
                                if (ipv6Time >= time) {
                                    IpSelector.addAddress(cachedAddress.address, addresses);
                                    lastAddress = ipv6Address.address;
                                } else {
                                    IpSelector.addAddress(ipv6Address.address, addresses);
                                    lastAddress = cachedAddress.address;
                                }
                            }
                        } else {
                            lastAddress = cachedAddress.address;
                        }
                    } else {
                        lastAddress = ipv6Address.address;
                    }
                    // Appends the second (or only) address; an address that fails to parse is
                    // simply missing from the list.
                    IpSelector.addAddress(lastAddress, addresses);
                }
                if (!addresses.isEmpty()) {
                    IKLog.v("InKeDns", host + " --> Dns解析结果: " + addresses, new Object[0]);
                    return addresses;
                }
                List<InetAddress> lookup = Dns.SYSTEM.lookup(host);
                // Copies the system result into a new list so it can be sorted; a null result
                // becomes an empty list.
                ArrayList systemAddresses = (lookup == null || lookup.isEmpty()) ? new ArrayList() : new ArrayList(lookup);
                if (sortResults && !systemAddresses.isEmpty()) {
                    Collections.sort(systemAddresses, Ipv6FirstComparator.INSTANCE);
                }
                if (!systemAddresses.isEmpty()) {
                    IKLog.v("InKeDns", host + " --> Dns解析结果: " + systemAddresses, new Object[0]);
                } else {
                    IKLog.e("InKeDns", String.format("Can't found any ip of host[%s] from system dns!!", host), new Object[0]);
                }
                // An empty list is returned here rather than an exception, after the error is
                // logged.
                return systemAddresses;
            }
        }
        return Dns.SYSTEM.lookup(host);
    }
}
