/*
 * Wraps one long timestamp in an immutable value object.
 */
package app.sla;

public final class Timestamp {
    public final long timestamp;

    public Timestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
