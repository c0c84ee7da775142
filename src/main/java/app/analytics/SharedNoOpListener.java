package app.analytics;

import app.dns.DnsUpdateListener;

public final class SharedNoOpListener implements DnsUpdateListener {

    /**
     * One shared instance. The class declares no members beyond those of DnsUpdateListener.
     */
    public static final SharedNoOpListener INSTANCE;

    static {
        SharedNoOpListener listener = new SharedNoOpListener();
        INSTANCE = listener;
    }
}
