/*
 * Empty marker interface with no methods.
 */
package app.dns;

public interface DnsUpdateListener {
}
