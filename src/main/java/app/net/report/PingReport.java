/*
 * An RTT report tagged with protocol "ping", which QualityEvaluator.evaluate compares against a
 * threshold of 200 and score maps through ping-specific bands.
 */
package app.net.report;

import app.web.ServiceUtils;

public class PingReport extends RttReport {
    public PingReport(double rtt) {
        super(rtt);
        protocol = "ping";
    }


    @Override
    public String toString() {
        return "PingRttReport{" +
                "rtt=" + ServiceUtils.formatDecimal(rtt) +
                ", time=" + timestamp +
                '}';
    }
}
