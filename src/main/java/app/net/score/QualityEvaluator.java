/*
 * Turns RTT reports into ratings and scores. evaluate returns 1, 2 or 3 by comparing rtt with a
 * threshold chosen by protocol, except for "http" reports, which pass when scoreHttp gives at
 * least 30. score maps rtt through piecewise-linear bands to a value from 0 to 100 for ping and
 * TCP reports, and hands HTTP reports to scoreHttp, whose bands depend on payload size through
 * scoreRange. interpolate computes every band. staleWeight and scaleByProtocol are standalone
 * helpers that weight a report by its age and scale a speed derived from rtt.
 */
package app.net.score;

import app.net.report.HttpReport;
import app.net.report.PingReport;
import app.net.report.RttReport;
import app.net.report.TcpReport;

public class QualityEvaluator {

    /**
     * 评估网络质量, 1: 达到阈值, 2: 未达到阈值, 3: rtt 无效。
     */
    public static int evaluate(RttReport report) {
        // Zero and negative rtt values also count as invalid.
        if (report.rtt < 0.0001) {
            // rtt 无效时返回 3
            return 3;
        }
        long criticalThreshold;
        // A String switch throws NullPointerException on a null protocol; RttReport defaults it to
        // "unknown", which takes the default threshold of 1000.
        switch (report.protocol) {
            case "http":
                criticalThreshold = 1000;
                break;
            case "ping":
                criticalThreshold = 200;
                break;
            case "tcp":
                criticalThreshold = 1000;
                break;
            default:
                criticalThreshold = 1000;
                break;
        }
        boolean qualityGood;
        if (report.protocol.equals("http")) {
            // Any report tagged "http" must be an HttpReport, or this cast throws. Example:
            // sizeInKB 20 and rtt 600 give 90 - 40*200/400 = 70 in the 400 to 800 band, which
            // passes.
            qualityGood = scoreHttp((HttpReport) report) >= (int) 30;
        } else {
            // The bound is inclusive, so a ping rtt of exactly 200 still rates 1.
            qualityGood = report.rtt <= criticalThreshold;
        }

        return qualityGood ? 1 : 2;
    }

    public static int score(RttReport report) {
        // Dispatch is by runtime type, so any other RttReport, including a plain one, falls
        // through to -1.
        if (report instanceof TcpReport) {
            TcpReport report2 = (TcpReport) report;
            double d = report2.rtt;
            if (d <= 0.0001) {
                return -1;
            }
            int top;
            long low;
            long high;
            int span;
            // Each band starts at top and falls by span across [low, high). Example: rtt 85 lies
            // in the 30 to 140 band and gives 90 - 10*55/110 = 85.
            if (d < 30) {
                top = 100;
                span = 10;
                low = 0;
                high = 30;
            } else if (d < 140) {
                top = 90;
                span = 10;
                low = 30;
                high = 140;
            } else if (d < 230) {
                top = 80;
                span = 20;
                low = 140;
                high = 230;
            } else if (d < 880) {
                top = 60;
                span = 40;
                low = 230;
                high = 880;
            } else if (d < 2000) {
                top = 20;
                span = 20;
                low = 880;
                high = 2000;
            } else {
                // From 2000 upward the score is 0, which is where the last band ends.
                return 0;
            }
            return (int) interpolate(top, span, d, low, high);
        } else if (report instanceof PingReport) {
            PingReport report2 = (PingReport) report;
            double d = report2.rtt;
            if (d <= 0.0001) {
                return -1;
            }

            int top;
            long low;
            long high;
            int span;
            // Same shape as TCP with shifted edges. Example: rtt 500 falls in the 240 to 1000 band
            // and gives 60 - 40*260/760 ≈ 46.3, truncated to 46.
            if (d < 30) {
                top = 100;
                span = 10;
                low = 0;
                high = 30;
            } else if (d < 130) {
                top = 90;
                span = 10;
                low = 30;
                high = 130;
            } else if (d < 240) {
                top = 80;
                span = 20;
                low = 130;
                high = 240;
            } else if (d < 1000) {
                top = 60;
                span = 40;
                low = 240;
                high = 1000;
            } else if (d < 2000) {
                top = 20;
                span = 20;
                low = 1000;
                high = 2000;
            } else {
                return 0;
            }
            return (int) interpolate(top, span, d, low, high);
        } else if (report instanceof HttpReport) {
            return scoreHttp((HttpReport) report);
        }
        return -1;
    }

    /**
     * 线性差值
     *
     * @param s     线的上限
     * @param range 跨度 上下限的差值
     * @param x     x坐标
     * @param xMin  区间左侧x坐标
     * @param xMax  区间又测x坐标
     */
    public static double interpolate(int s, int range, double x, long xMin, long xMax) {
        // Because x is a double, the division is done in floating point, so the long bounds do not
        // truncate the slope.
        double y = s - range * (x - xMin) / (xMax - xMin);
        // The lower clamp stops x beyond xMax from going below the band's floor; there is no upper
        // clamp, so x below xMin gives more than s.
        return Math.max(s - range, y);
    }


    /**
     * 根据与上一次上报的时间差计算权重
     */
    public static double staleWeight(long now, long lastReportTime) {
        long diff = now - lastReportTime;
        double base = 0.6;
        int i;
        double r = 0;
        // A gap of up to 5000 gives 1, up to 10000 gives 0.6, up to 15000 gives 0.36, and anything
        // larger gives 0. A negative gap also gives 1.
        for (i = 1; i <= 3; ++i) {
            if (diff <= 5000 * i) {
                r = Math.pow(base, i - 1);
                break;
            }
        }
        return r;
    }


    /**
     * 按协议对速率进行缩放
     */
    public static double scaleByProtocol(String protocol, long rtt, long qos) {
        // The divisor is floored at 10, so it stays positive. Example: rtt 60 and qos 20 give
        // 1000/40 = 25, and ping scales that to 16.
        double baseSpeed = 1000.0 / Math.max(rtt - qos, 10);
        double speed;
        // Any other protocol, "http" included, keeps the base speed.
        switch (protocol) {
            case "ping":
                speed = baseSpeed * 0.64;
                break;
            case "tcp":
                speed = baseSpeed * 1.75;
                break;
            default:
                speed = baseSpeed;
        }
        return speed;
    }


    public static int scoreHttp(HttpReport report) {
        // A payload above 200 KB also returns -1, in the final else.
        if (report == null || report.sizeInKB < 0) {
            return -1;
        }
        // Larger payloads get looser bounds: at 10 KB or less, rtt under 50 scores 100, while from
        // 100 KB up to 200 KB it only needs to be under 300.
        if (report.sizeInKB <= 10) {
            return scoreRange(report.rtt, 50, 150, 450, 10_000);
        } else if (report.sizeInKB <= 50) {
            return scoreRange(report.rtt, 80, 400, 800, 10_000);
        } else if (report.sizeInKB <= 100) {
            return scoreRange(report.rtt, 150, 550, 1500, 10_000);
        } else if (report.sizeInKB <= 200) {
            return scoreRange(report.rtt, 300, 800, 5000, 10_000);
        } else {
            return -1;
        }
    }

    public static int scoreRange(double v,
                                 long badBound,
                                 long famalBound,
                                 long problemBound,
                                 long worstBound) {
        // A non-positive value returns -1 before any band is checked.
        if (v <= 0) {
            return -1;
        }
        // The first band also starts at 100, so the curve has no jump at badBound.
        if (v < badBound) {
            return 100;
        }
        int s;
        int r;
        long kd;
        long kd2;
        // The bands fall from 100 to 90, then 90 to 50, then 50 to 5, and each one starts where
        // the previous one ends.
        if (v < famalBound) {
            s = 100;
            r = 10;
            kd = badBound;
            kd2 = famalBound;
        } else if (v < problemBound) {
            s = 90;
            r = 40;
            kd = famalBound;
            kd2 = problemBound;
        } else if (v < worstBound) {
            s = 50;
            r = 45;
            kd = problemBound;
            kd2 = worstBound;
        } else {
            // At worstBound and above the score holds at 5, the floor of the last band.
            return 5;
        }
        return (int) interpolate(s, r, v, kd, kd2);
    }

}
