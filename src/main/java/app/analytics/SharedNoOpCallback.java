package app.analytics;

import app.dns.DnsConfigProvider;

public final class SharedNoOpCallback implements DnsConfigProvider {

    /**
     * One shared instance. The class declares no members beyond those of DnsConfigProvider.
     */
    public static final SharedNoOpCallback INSTANCE;

    static {
        SharedNoOpCallback callback = new SharedNoOpCallback();
        INSTANCE = callback;
    }
}
