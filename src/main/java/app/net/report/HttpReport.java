/*
 * An RTT report for HTTP probes that also carries the payload size in KB, a wait time, the status
 * code and the URL. Its protocol is set to "http", which makes QualityEvaluator.evaluate score it
 * through scoreHttp.
 */
package app.net.report;

import app.web.ServiceUtils;

public class HttpReport extends RttReport {
    public double sizeInKB;

    public double waitTime;
    public int statusCode;
    public String url = "";

    public HttpReport(double rtt, double sizeInKB, double waitTime) {
        super(rtt);
        this.sizeInKB = sizeInKB;
        this.waitTime = waitTime;
        protocol = "http";
    }

    @Override
    public String toString() {
        return "HttpRttReport{" +
                "sizeInKB=" + ServiceUtils.formatDecimal(sizeInKB) +
                ", waitTime=" + ServiceUtils.formatDecimal(waitTime) +
                ", statusCode=" + statusCode +
                ", url='" + url + '\'' +
                ", rtt=" + ServiceUtils.formatDecimal(rtt) +
                ", time=" + timestamp +
                '}';
    }
}
