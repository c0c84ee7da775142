package app.monitor.core;

import java.util.concurrent.atomic.AtomicInteger;

public final class LogBuffer {
    public static final LogBuffer INSTANCE = null;
    // Ring buffer holding the latest 200 log lines.
    public static final String[] buffer = new String[200];
    /**
     * Index of the next slot to write; writers reset it to 0 after slot 199.
     */
    public static AtomicInteger writeIndex = new AtomicInteger(0);
}
