package app.analytics;

import app.dns.DnsHookC;

public final class SharedNoOpCallback implements DnsHookC {

    /**
     * One shared instance. The class declares no members beyond those of DnsHookC.
     */
    public static final SharedNoOpCallback INSTANCE;

    static {
        SharedNoOpCallback callback = new SharedNoOpCallback();
        INSTANCE = callback;
    }
}
