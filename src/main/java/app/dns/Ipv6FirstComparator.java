package app.dns;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;

/**
 * Sorts {@link Inet6Address} instances ahead of other {@link InetAddress} instances, or after
 * them while AddressSorting.ipv6First is off.
 */
public final class Ipv6FirstComparator implements Comparator {
    public static final Ipv6FirstComparator INSTANCE = new Ipv6FirstComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        InetAddress address1 = (InetAddress) o1;
        InetAddress address2 = (InetAddress) o2;
        boolean ipv6First = AddressSorting.ipv6First;
        boolean isIpv6 = address1 instanceof Inet6Address;
        // The arguments are swapped so IPv6 sorts first: (IPv6, IPv4) gives -1. Same-family pairs
        // give 0 and keep their order in a stable sort.
        return ipv6First ? Boolean.compare(address2 instanceof Inet6Address, isIpv6) : Boolean.compare(isIpv6, address2 instanceof Inet6Address);
    }
}
