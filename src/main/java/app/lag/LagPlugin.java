/*
 * Switches the lag detector on or off from remote configuration. onStart and onStop hand the
 * shared LagDetector singleton to ApmUtils to start or stop it. onConfig scans the allowed report
 * types for an entry whose type is exactly "LAG". If one is found it starts the plugin and copies
 * that entry's period and quantity into the detector's settings; otherwise it stops the plugin.
 */
package app.lag;

import android.app.Application;

import app.apm.util.ApmUtils;

import app.monitor.core.PrinterLogType;

import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmConfig;
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse;
import com.galleza.common.apm.apmcore.model.reportnetwork.SubType;
import com.galleza.common.apm.apmlag.LagDetector;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class LagPlugin extends BasePlugin {
    public static final PrinterLogType TAG = new PrinterLogType("LagPlugin");
    public final String pluginName = "APM_LAG";
    public final PrinterLogType logTag = TAG;

    @Override
    public void init(final Application application) {
        log("LagPlugin完成初始化.");
    }

    @Override
    public String getLogTag() {
        return pluginName;
    }

    @Override
    public PrinterLogType getLogType() {
        return logTag;
    }

    @Override
    public void onStart() {
        //启动LagDetector
        ApmUtils.tryStart(LagDetector.INSTANCE);
    }

    @Override
    public void onStop() {
        //停止LagDetector
        ApmUtils.tryStop(LagDetector.INSTANCE);
    }

    @Override
    public void onConfig(ConfigResponse response) {
        // A null response, a null apm section or a null list of report types all fall through to
        // the stop branch below.
        ApmConfig apmConfig = response != null ? response.getApm() : null;
        Iterable<SubType> allowedReportTypes = apmConfig != null ? apmConfig.getAllowedReportTypes() : null;
        SubType subType = null;
        if (allowedReportTypes != null) {
            Iterator<SubType> it = allowedReportTypes.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                SubType element = it.next();
                // Only the first matching entry is used; any later entries with type "LAG" are
                // ignored.
                if (Intrinsics.areEqual(element.getType(), "LAG")) {
                    subType = element;
                    break;
                }
            }
        }
        if (subType != null) {
            SubType lagReport = subType;
            log("开启LagPlugin: " + lagReport.getPeriod() + ", " + lagReport.getQuantity());
            start();
            long period = lagReport.getPeriod();
            int quantity = lagReport.getQuantity();
            // Values are copied unchanged into the detector's holders; for example, period 60 and
            // quantity 3 become checkLagDuration 60 and limitLagTimesInDuration 3.
            LagDetector.INSTANCE.getCheckLagDuration().set(period);
            LagDetector.INSTANCE.getLimitLagTimesInDuration().set(quantity);
        } else {
            log("关闭LagPlugin.");
            stop();
        }

    }
}
