package app.analytics;

import app.dns.DnsHookA;

public final class SharedNoOpListener implements DnsHookA {

    /**
     * One shared instance. The class declares no members beyond those of DnsHookA.
     */
    public static final SharedNoOpListener INSTANCE;

    static {
        SharedNoOpListener listener = new SharedNoOpListener();
        INSTANCE = listener;
    }
}
