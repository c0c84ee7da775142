/*
 * Feeds the IkNetQualityEvaluator singleton one report whose first value is 0 and three reports of
 * (30, 5, 10). It then checks that the stored reports grew by three and that delay, stability and
 * overall quality all rate 1.
 */
package com.quavatro.iknetevaluator;

import static org.junit.Assert.assertEquals;

import app.net.report.HttpReport;
import app.net.report.NetQualityReport;

import org.junit.Test;

public class IkNetQualityEvaluatorTest {

    @Test
    public void fastSteadyRepliesRateTheNetworkGood() {
        IkNetQualityEvaluator evaluator = IkNetQualityEvaluator.getInstance();
        // The size is taken first because the singleton keeps reports from other tests run in the
        // same process.
        int before = evaluator.getRttReports().size();
        evaluator.updateRttReport(new HttpReport(0, 5, 10));
        for (int i = 0; i < 3; i++) {
            evaluator.updateRttReport(new HttpReport(30, 5, 10));
        }

        NetQualityReport report = evaluator.getNetQuality();
        // Four reports went in but only three were kept: the one whose first value is 0 is not
        // stored.
        assertEquals(before + 3, evaluator.getRttReports().size());
        assertEquals(1, report.delayEvaluation);
        assertEquals(1, report.stabilityEvaluation);
        assertEquals(1, report.netQuality);
    }
}
