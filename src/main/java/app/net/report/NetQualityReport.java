/*
 * Holds an overall network rating plus separate ratings for stability, delay, loss and jitter.
 * Stability and delay default to 3, and loss and jitter default to -1. Only the overall, stability
 * and delay ratings are turned into text through ServiceUtils.describeQuality, in getNetQuality
 * and in toString.
 */
package app.net.report;

import app.web.ServiceUtils;

/**
 * 网络质量报告
 */
public class NetQualityReport {

    /**
     * 网络评级
     */
    public int netQuality;

    /**
     * 稳定性评级
     */
    public int stabilityEvaluation = 3;
    /**
     * 时延评级
     */
    public int delayEvaluation = 3;
    /**
     * 丢包率评级
     */
    public int lossEvaluation = -1;
    /**
     * 抖动评级
     */
    public int jitterEvaluation = -1;

    public NetQualityReport(int netQuality) {
        this.netQuality = netQuality;
    }

    /**
     * 获取网络评级
     */
    public String getNetQuality() {
        return ServiceUtils.describeQuality(netQuality);
    }


    @Override
    public String toString() {
        return "NetQualityReport{" +
                "netQuality=" + ServiceUtils.describeQuality(netQuality) +
                ", stabilityEvaluation=" + ServiceUtils.describeQuality(stabilityEvaluation) +
                ", delayEvaluation=" + ServiceUtils.describeQuality(delayEvaluation) +
                '}';
    }
}
