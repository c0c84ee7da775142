/*
 * Holds one volatile flag, false until set, that syncDomains checks before sending domains.
 */
package app.domain;

public final class DomainFlags {

    public static volatile boolean initialized = false;
}
