/*
 * Base RTT sample that stores the rtt, stamps its creation time in epoch milliseconds and leaves
 * protocol for subclasses to set.
 */
package app.net.report;

public class RttReport {

    public double rtt;
    public long timestamp;
    public String protocol = "unknown";
    public int score = 3;

    public RttReport(double rtt) {
        this.rtt = rtt;
        timestamp = System.currentTimeMillis();
    }

}
