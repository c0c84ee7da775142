package app.dns;

/** Whether system-DNS answers put IPv6 addresses first (config httpdns_ipv6_first). */
public class AddressSorting {
    public static volatile boolean ipv6First = true;
}
