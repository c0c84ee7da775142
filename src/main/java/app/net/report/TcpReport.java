/*
 * The protected constructor sets rtt to 0 and never sets protocol, so it stays "unknown".
 * QualityEvaluator.score still picks this class out by its type.
 */
package app.net.report;

import app.web.ServiceUtils;

public class TcpReport extends RttReport {

    @Override
    public String toString() {
        return "TcpRttReport{" +
                "rtt=" + ServiceUtils.formatDecimal(rtt) +
                ", time=" + timestamp +
                '}';
    }

    protected TcpReport() {
        super(0);
    }
}
