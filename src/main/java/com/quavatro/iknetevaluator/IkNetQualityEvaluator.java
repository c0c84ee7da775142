/*
 * Collects round-trip-time samples from HTTP, TCP and ping probes and turns the recent ones into
 * network quality scores through one shared singleton. updateRttReport checks each sample and
 * files it both into a per-protocol bounded queue and into a combined queue. Each score getter
 * copies a queue, walks it from the tail backwards and stops at the first sample older than its
 * time window: 5 seconds for congestion and delay, 15 seconds for stability. Each result is cached
 * with its computation time for 500 ms. getNetQuality also folds in the Android connectivity
 * state, which it can only read after init has supplied a Context.
 */
package com.quavatro.iknetevaluator;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import app.net.report.HttpReport;
import app.net.report.NetQualityReport;
import app.net.report.PingReport;
import app.net.report.RttReport;
import app.net.report.TcpReport;
import app.net.score.QualityEvaluator;
import app.web.ServiceUtils;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class IkNetQualityEvaluator {
    final static public String TAG = "IkNetQualityEvaluator";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares the same queues and cached scores.
     */
    private static IkNetQualityEvaluator sInstance = new IkNetQualityEvaluator();
    /**
     * Last result of getNetQuality; getNetDelayScore and getNetStabilityScore also reuse its
     * jitter and loss fields while it is fresh.
     */
    private volatile NetQualityReport qualityReport;
    private volatile int congestionScore;
    private volatile int delayScore;
    private volatile int stabilityScore;
    /**
     * Each record time starts at 0, so the first call to any getter always fails the 500 ms
     * freshness test and computes a result instead of reading an empty cache.
     */
    private volatile long qualityReportRecordTime;
    private volatile long congestionScoreRecordTime;
    private volatile long delayScoreRecordTime;
    private volatile long stabilityScoreRecordTime;
    private boolean isDebug = false;


    /**
     * 把测量得到的 RTT 数据喂给评价层，无效数据会被丢弃。
     */
    public void updateRttReport(RttReport rttReport) {
        if (rttReport == null) {
            ServiceUtils.logWarning("rttReport can not be null.");
            return;
        }
        // Zero, negative and sub-0.0001 ms RTTs are rejected here, so the queues never hold a
        // non-positive RTT from this entry point.
        if (rttReport.rtt < 0.0001) {
            ServiceUtils.logWarning("rtt is close to or below zero ms, just drop it as invalid data.");
            return;
        }
        // An HTTP sample must also carry a positive transfer size; TCP and ping samples skip this
        // check.
        boolean isHttp = rttReport instanceof HttpReport;
        if (isHttp && ((HttpReport) rttReport).sizeInKB <= 0) {
            ServiceUtils.logWarning("sizeInKB is below zero, just drop it as invalid data.");
            return;
        }
        addRttReport(rttReport);

        ServiceUtils.logDebug(isHttp ?
                String.format(Locale.US, "add %s report, rtt: %.3fms  size: %.2fkb, waitTime: %.3fms", rttReport.protocol,
                        rttReport.rtt, ((HttpReport) rttReport).sizeInKB, ((HttpReport) rttReport).waitTime)
                : String.format(Locale.US, "add %s report, rtt: %.3fms", rttReport.protocol, rttReport.rtt)
        );
    }

    private final ConcurrentLinkedQueue<HttpReport> httpRttReports = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<TcpReport> tcpRttReports = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<PingReport> pingRttReports = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<RttReport> allRttReports = new ConcurrentLinkedQueue<>();

    private IkNetQualityEvaluator() {
    }

    private Context mContext;

    /**
     * Routes a sample to the queue for its subtype and also to the combined queue that the delay,
     * stability and overall quality calculations read.
     */
    private void addRttReport(RttReport rttReport) {
        ConcurrentLinkedQueue queue = null;
        // Subtypes are tested in the order TCP, ping, HTTP, and the first match wins.
        if (rttReport instanceof TcpReport) {
            rttReport = (TcpReport) rttReport;
            queue = tcpRttReports;
        } else if (rttReport instanceof PingReport) {
            rttReport = (PingReport) rttReport;
            queue = pingRttReports;
        } else if (rttReport instanceof HttpReport) {
            rttReport = (HttpReport) rttReport;
            queue = httpRttReports;
        } else {
            // A report of any other subtype is dropped without logging and reaches neither queue.
            return;
        }
        // 每种协议最多保留 50 条，全部协议合计最多保留 150 条
        ServiceUtils.offerWithLimit(rttReport, queue, 50);
        ServiceUtils.offerWithLimit(rttReport, allRttReports, 150);
    }


    public static IkNetQualityEvaluator getInstance() {
        return sInstance;
    }

    /**
     * Each getter copies the live queue into a new list, so callers can iterate while other
     * threads keep adding reports. The copies hold the same report objects, so changes to a
     * report, such as a cached score, show up in the queue too.
     */
    public LinkedList<HttpReport> getHttpRttReports() {
        return new LinkedList<>(httpRttReports);
    }

    public String getNetQualityString() {
        return ServiceUtils.describeQuality(getNetQuality().netQuality);
    }


    public LinkedList<PingReport> getPingRttReports() {
        return new LinkedList<>(pingRttReports);
    }

    public LinkedList<RttReport> getRttReports() {
        return new LinkedList<>(allRttReports);
    }


    public LinkedList<TcpReport> getTcpRttReports() {
        return new LinkedList<>(tcpRttReports);
    }


    /**
     * Returns null until init has run; the error is logged only in debug mode, and getNetQuality
     * then skips the connectivity check.
     */
    public Context getContext() {
        if (mContext == null && getInstance().isDebug()) {
            Log.e(TAG, "need init first to use this lib.");
        }
        return mContext;
    }

    /**
     * Must be called before getNetQuality can detect an unreachable network; a null context is
     * rejected rather than stored.
     */
    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null.");
        }
        mContext = context;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * [0,100] the more the better
     */
    public int getLocalCongestionScore() { //利用最近收集的数据得到网络整体拥挤得分
        long now = System.currentTimeMillis();
        // Two calls within 500 ms return the same congestion score without walking the queue
        // again.
        if (now - congestionScoreRecordTime < 500) {
            ServiceUtils.logDebug("use last score.");
            return congestionScore;
        }
        // Only HTTP samples feed this score, because the wait time it grades exists only on
        // HttpReport.
        LinkedList<HttpReport> httpRttReports = getHttpRttReports();
        if (httpRttReports == null || httpRttReports.size() == 0) {
            congestionScore = -1;
        } else {
            double sumScore = 0;
            double totalWeight = 0;
            boolean hasValue = false;
            // Starting the list iterator at size() and calling previous() walks from the newest
            // entry back. The 5 second break below therefore relies on the queue holding reports
            // in time order.
            ListIterator<HttpReport> listIterator = httpRttReports.listIterator(httpRttReports.size());
            while (listIterator.hasPrevious()) {
                HttpReport report = listIterator.previous();
                if (report == null) {
                    continue;
                }
                if (now - report.timestamp > 5 * 1000) {
                    break;
                }
                double waitTime = report.waitTime;
                int score;
                // Wait time is graded in bands checked from low to high: for example 300 ms fails
                // the 40, 120 and 240 tests and lands in the 240 to 400 band. Negative values mark
                // the sample as unusable.
                if (waitTime < 0) {
                    score = -1;
                } else if (waitTime < 40) {
                    score = (int) QualityEvaluator.interpolate(100, 10, waitTime, 0, 40);
                } else if (waitTime < 120) {
                    score = (int) QualityEvaluator.interpolate(90, 10, waitTime, 40, 120);
                } else if (waitTime < 240) {
                    score = (int) QualityEvaluator.interpolate(80, 10, waitTime, 120, 240);
                } else if (waitTime < 400) {
                    score = (int) QualityEvaluator.interpolate(70, 20, waitTime, 240, 400);
                } else if (waitTime < 1000) {
                    score = (int) QualityEvaluator.interpolate(50, 40, waitTime, 400, 1000);
                } else if (waitTime < 2000) {
                    score = (int) QualityEvaluator.interpolate(10, 10, waitTime, 1000, 2000);
                } else {
                    score = 0;
                }
                if (score == -1) {
                    continue;
                }
                hasValue = true;
                // Each score is weighted by protocol and age. For example, scores 80 with weight 1
                // and 60 with weight 3 give (80 + 180) / 4 = 65.
                double weight = QualityEvaluator.scaleByProtocol(report.protocol, now, report.timestamp);
                sumScore += score * weight;
                totalWeight += weight;
            }
            // If no sample in the window had a usable wait time, the score is -1. The same happens
            // when the list is empty, so totalWeight is never zero at the division.
            if (!hasValue) {
                congestionScore = -1;
            } else {
                congestionScore = (int) (sumScore / totalWeight);
            }
        }
        congestionScoreRecordTime = now;
        return congestionScore;
    }


    /**
     * [0,100] the larger, the better
     */
    public int getNetDelayScore() {
        long now = System.currentTimeMillis();
        if (now - delayScoreRecordTime < 500) {
            ServiceUtils.logDebug("use last score.");
            return delayScore;
        }
        // A fresh overall report already holds the same weighted delay average as
        // jitterEvaluation, so it is reused instead of recomputed.
        if (now - qualityReportRecordTime < 500) {
            ServiceUtils.logDebug("use last score.");
            return qualityReport.jitterEvaluation;
        }
        LinkedList<RttReport> allRttReports = getRttReports();
        if (allRttReports == null || allRttReports.size() == 0) {
            delayScore = -1;
        } else {
            double sumScore = 0;
            double totalWeight = 0;
            boolean hasValue = false;
            ListIterator<RttReport> listIterator = allRttReports.listIterator(allRttReports.size());
            while (listIterator.hasPrevious()) {
                RttReport report = listIterator.previous();
                if (report == null) {
                    continue;
                }
                if (now - report.timestamp > 5 * 1000) {
                    break;
                }
                // QualityEvaluator.score returns -1 for samples it cannot grade, and those samples
                // add neither score nor weight.
                int score = QualityEvaluator.score(report);
                if (score == -1) {
                    continue;
                }
                hasValue = true;
                double weight = QualityEvaluator.scaleByProtocol(report.protocol, now, report.timestamp);
                sumScore += score * weight;
                totalWeight += weight;
            }
            if (!hasValue) {
                delayScore = -1;
            } else {
                delayScore = (int) (sumScore / totalWeight);
            }
        }
        delayScoreRecordTime = now;
        return delayScore;
    }

    public NetQualityReport getNetQuality() {
        long now = System.currentTimeMillis();
        if (now - qualityReportRecordTime < 500) {
            ServiceUtils.logDebug("use last result.");
            return qualityReport;
        }
        LinkedList<RttReport> allRttReports = getRttReports();

        // 无法判断连通状态时按可达处理
        boolean reachable = true;
        Context context = IkNetQualityEvaluator.getInstance().getContext();
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) { //首先确认连通状态
                if (getInstance().isDebug()) {
                    Log.e(TAG, "connectivityManager is null.");
                }
            } else {
                try {
                    // From API 23 the active network counts as reachable only if it exists and is
                    // marked VALIDATED by the system.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Network network = connectivityManager.getActiveNetwork();
                        NetworkCapabilities networkCapabilities = null;
                        if (network != null) {
                            networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                        }
                        if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            reachable = false;
                        }
                    } else {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        // On older APIs a null NetworkInfo leaves reachable at true; otherwise the
                        // network must be both connected and available.
                        if (networkInfo != null) {
                            reachable = networkInfo.isConnected() && networkInfo.isAvailable();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        NetQualityReport report = null;
        if (allRttReports != null) {
            // One newest-first pass over the combined queue computes both the 5 second delay
            // average and the 15 second stability count.
            report = new NetQualityReport(3);
            ListIterator<RttReport> listIterator = allRttReports.listIterator(allRttReports.size());
            double delaySumScore = 0;
            double totalWeight = 0;
            boolean hasDelayScore = false;

            double transition = 0;
            int stabilitySamplesCount = 0;
            RttReport lastQualityReport = null;
            while (listIterator.hasPrevious()) {
                RttReport rttReport = listIterator.previous();
                if (rttReport == null) {
                    continue;
                }
                long interval = now - rttReport.timestamp;
                if (interval <= 5 * 1000) {
                    // This continue also skips the stability part below for that sample, not just
                    // the delay part.
                    if (rttReport.rtt <= 0) {
                        continue;
                    }
                    int delayScore = QualityEvaluator.score(rttReport);
                    if (delayScore != -1) {
                        hasDelayScore = true;
                        double weight = QualityEvaluator.scaleByProtocol(rttReport.protocol, now, rttReport.timestamp);
                        delaySumScore += delayScore * weight;
                        totalWeight += weight;
                    }
                }
                if (interval > 15 * 1000) { //稳定性算法先判断一定时间范围并跳出
                    break;
                }
                // A score of 3 means the sample has not been graded yet. The grade is written back
                // into the shared report object, so later passes and getNetStabilityScore reuse
                // it.
                if (rttReport.score == 3) {
                    rttReport.score = QualityEvaluator.evaluate(rttReport);
                }
                int thisQuality = rttReport.score;
                if (thisQuality == 3) {
                    continue;
                }
                stabilitySamplesCount++;
                // Only changes of grade are counted: a run of equal grades adds nothing and keeps
                // the first report of the run as the reference. Each change adds a weight that
                // depends on the sample's age.
                if (lastQualityReport != null) {
                    if (lastQualityReport.score != thisQuality) {
                        transition += QualityEvaluator.staleWeight(now, rttReport.timestamp);
                    } else {
                        continue;
                    }
                }
                lastQualityReport = rttReport;
            }
            if (hasDelayScore) {
                int jitterEvaluation = (int) (delaySumScore / totalWeight);
                report.jitterEvaluation = jitterEvaluation;
                // A weighted delay average of 50 or more gives delayEvaluation 1, and anything
                // lower gives 2.
                report.delayEvaluation = jitterEvaluation >= 50 ? 1 : 2;
            }
            if (stabilitySamplesCount >= 3) {
                // Transitions are averaged over the gaps between samples. For example, 5 samples
                // with a total weight of 1.0 give 100 - (int)(100 / 4) = 75, and 75 is at least
                // 33, so stabilityEvaluation is 1.
                int lossEvaluation = 100 - (int) (transition * 100 / (stabilitySamplesCount - 1));
                report.lossEvaluation = lossEvaluation;
                report.stabilityEvaluation = lossEvaluation >= 33 ? 1 : 2;
            } else if (stabilitySamplesCount >= 2 && transition == 0) {
                report.lossEvaluation = 90;
                report.stabilityEvaluation = 1;
            }

            // The labelled block only runs when the network looks unreachable: it marks the data
            // as expired unless a plausible RTT is found.
            boolean expireCheck = false;
            breakPoint:
            {
                if (!reachable) { //只要有一个有效数据没过期，就不算过期
                    loop:
                    if (allRttReports.size() != 0) {
                        ListIterator<RttReport> listIterator2 = allRttReports.listIterator(allRttReports.size());
                        while (listIterator2.hasPrevious()) {
                            RttReport report2 = listIterator2.previous();
                            if (report2 == null) {
                                continue;
                            }
                            // Reaching a sample older than 15 seconds exits the labelled if, so
                            // control falls through to the line that sets expireCheck to true.
                            if (now - report2.timestamp > 15 * 1000) {
                                break loop;
                            }

                            double rtt = report2.rtt;
                            // Only RTTs between 0.0001 ms and 10 seconds count as evidence that
                            // the network was recently working; finding one jumps past the expiry
                            // assignment.
                            if (rtt > 0.0001 && rtt < 10000) {
                                expireCheck = false;
                                break breakPoint;
                            }

                        }
                    }
                    // This line is also reached when the queue is empty, so an unreachable network
                    // with no samples is always reported as expired.
                    expireCheck = true;
                }
            }
            // Expiry takes precedence over every other rule. Poor delay comes next, whatever the
            // stability is. If no branch matches, for example when there was no delay score,
            // netQuality keeps its constructor value.
            if (expireCheck) {
                report.netQuality = 5;
            } else if (report.delayEvaluation == 2) {
                report.netQuality = 2;
            } else if (report.delayEvaluation == 1 && report.stabilityEvaluation == 1) {
                report.netQuality = 1;
            } else if (report.delayEvaluation == 1 && report.stabilityEvaluation == 2) {
                report.netQuality = 4;
            }

        } else {
            report = !reachable ? new NetQualityReport(5) : new NetQualityReport(3);
        }
        // The report is stored before its time is, and both fields are volatile.
        qualityReport = report;
        qualityReportRecordTime = now;

        return qualityReport;
    }

    /**
     * [0,100], high value at good network and low value at unstable network.
     */
    public int getNetStabilityScore() {
        long now = System.currentTimeMillis();
        if (now - stabilityScoreRecordTime < 500) {
            ServiceUtils.logDebug("use last score.");
            return stabilityScore;
        }
        // Reuses lossEvaluation from a fresh overall report, which comes from the same transition
        // count over the same 15 second window.
        if (now - qualityReportRecordTime < 500) {
            ServiceUtils.logDebug("use last score.");
            return qualityReport.lossEvaluation;
        }

        LinkedList<RttReport> allRttReports = getRttReports();
        if (allRttReports == null || allRttReports.size() == 0) {
            stabilityScore = -1;
        } else {
            ListIterator<RttReport> listIterator = allRttReports.listIterator(allRttReports.size());
            double transition = 0;
            int sampleCount = 0;
            RttReport lastQualityReport = null;
            while (listIterator.hasPrevious()) {
                RttReport rttReport = listIterator.previous();
                if (rttReport == null) {
                    continue;
                }
                // The stability window is 15 seconds, three times the delay window, so short
                // bursts of samples still give enough grade changes to measure.
                if (now - rttReport.timestamp > 15 * 1000) {
                    break;
                }
                if (rttReport.score == 3) {
                    rttReport.score = QualityEvaluator.evaluate(rttReport);
                }
                int thisQuality = rttReport.score;
                if (thisQuality == 3) {
                    continue;
                }
                sampleCount++;
                // Same counting as in getNetQuality: only a grade different from the last distinct
                // grade adds a weighted transition and becomes the new reference.
                if (lastQualityReport != null) {
                    if (lastQualityReport.score != thisQuality) {
                        transition += QualityEvaluator.staleWeight(now, rttReport.timestamp);
                    } else {
                        continue;
                    }
                }
                lastQualityReport = rttReport;
            }
            // Three or more graded samples give 100 minus the average transition per gap. Two with
            // no change give 90, and anything else gives -1, meaning not enough data.
            if (sampleCount >= 3) {
                stabilityScore = 100 - (int) (transition * 100 / (sampleCount - 1));
            } else if (sampleCount >= 2 && transition == 0) {
                stabilityScore = 90;
            } else {
                stabilityScore = -1;
            }
        }

        stabilityScoreRecordTime = now;
        return stabilityScore;
    }

}
