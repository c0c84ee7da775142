/*
 * Connects network diagnosis to the plugin lifecycle. onConfig reads the diagnosis section of a
 * server config and appends its HTTP, ping and trace-route entries to the matching diagnosis
 * singletons' queues, starting each one. If the section is missing, it calls clearDiagnosticTasks
 * instead. onStart registers SocketEventManager's three listeners with the socket registry, but
 * only when the init data carries an app session. onStop clears the tasks and removes those same
 * three listeners. The logTag and log type returned by the getters label this plugin's log output.
 */
package app.diagnosis;

import android.app.Application;

import app.apm.util.ApmUtils;

import app.monitor.core.PrinterLogType;

import app.monitor.socket.SocketEventRegistry;

import app.text.StringBuilderUtils;

import com.galleza.common.apm.apmcore.IKApm;
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin;
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse;
import com.galleza.common.apm.apmcore.model.reportnetwork.DiagnosisConfig;
import com.galleza.common.apm.apmcore.model.reportnetwork.Http;
import com.galleza.common.apm.apmcore.model.reportnetwork.Ping;
import com.galleza.common.apm.apmcore.model.reportnetwork.Trace;
import com.galleza.common.apm.apmdiagnosis.HttpDiagnosis;
import com.galleza.common.apm.apmdiagnosis.PingDiagnosis;
import com.galleza.common.apm.apmdiagnosis.SocketEventManager;
import com.galleza.common.apm.apmdiagnosis.TraceRouteDiagnosis;
import com.quavatro.ingkee.logger.IKLog;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class DiagnosisPlugin extends BasePlugin {
    /**
     * A shared log type: every instance returns this same object from getLogType.
     */
    public static final PrinterLogType LOG_TYPE = new PrinterLogType("DiagnosisPlugin");
    public final String logTag;
    public final PrinterLogType TAG;

    public DiagnosisPlugin() {
        logTag = "APM_Diagnosis";
        TAG = LOG_TYPE;
    }

    @Override
    public String getLogTag() {
        return this.logTag;
    }

    @Override
    public PrinterLogType getLogType() {
        return this.TAG;
    }

    @Override
    public void init(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(application, "application");
        log("\u8bca\u65adonInit");
    }

    @Override
    public void onConfig(ConfigResponse configResponse) {
        // A null config and a config whose diagnosis section is null both take the clearing
        // branch, so a config push without diagnosis data clears the queued diagnostic tasks.
        if ((configResponse == null ? null : configResponse.getDiagnosis()) == null) {
            ApmUtils.clearDiagnosticTasks();
        } else {
            IKLog.d("APM", "\u5f00\u59cb\u68c0\u6d4b\u8bca\u65ad\u6570\u636e", new Object[0]);
            // configResponse cannot be null in this branch; the section is read again and checked
            // again.
            DiagnosisConfig diagnosis = configResponse == null ? null : configResponse.getDiagnosis();
            if (diagnosis != null) {
                List<Http> http = diagnosis.getHttp();
                List<Ping> ping = diagnosis.getPing();
                List<Trace> trace = diagnosis.getTrace();
                // Each list is used only when it has entries. The cast to ArrayList throws
                // ClassCastException if the config model supplies another List type. Entries are
                // appended to the singleton's static queue, which all callers share, and then the
                // singleton's start method is called.
                if (http != null && http.size() > 0) {
                    HttpDiagnosis httpDiagnosis = HttpDiagnosis.INSTANCE;
                    ArrayList<Http> httpList = (ArrayList) http;
                    HttpDiagnosis.taskQueue.addAll(httpList);
                    httpDiagnosis.startNextTask();
                }
                if (ping != null && ping.size() > 0) {
                    PingDiagnosis pingDiagnosis = PingDiagnosis.INSTANCE;
                    ArrayList<Ping> pingList = (ArrayList) ping;
                    PingDiagnosis.pingQueue.addAll(pingList);
                    pingDiagnosis.executePingDiagnosis();
                }
                if (trace != null && trace.size() > 0) {
                    TraceRouteDiagnosis traceRouteDiagnosis = TraceRouteDiagnosis.INSTANCE;
                    ArrayList<Trace> traceList = (ArrayList) trace;
                    TraceRouteDiagnosis.traceQueue.addAll(traceList);
                    traceRouteDiagnosis.executeTraceDiagnosis();
                }
                // A missing list shows up as null in this size summary.
                IKLog.d("APM",
                        StringBuilderUtils.newBuilder("httpList\u5927\u5c0f\u4e3a:")
                        .append(http == null ? null : Integer.valueOf(http.size()))
                        .append(" + pingList\u5927\u5c0f\u4e3a:")
                        .append(ping == null ? null : Integer.valueOf(ping.size()))
                        .append("+ traceList\u5927\u5c0f\u4e3a:")
                        .append(trace == null ? null : Integer.valueOf(trace.size())).toString(), new Object[0]);
            }
        }
        // This runs in both branches, so every config callback is logged.
        log("\u6536\u5230\u8bca\u65ad\u914d\u7f6e\u53d8\u66f4\u6d88\u606f");
    }

    @Override
    public void onStart() {
        IKApm ikApm = IKApm.INSTANCE;
        IKApm.InitData initData = ikApm.getInitData();
        String str;
        // Without an app session, no listener is registered and only the fallback message is
        // logged.
        if ((initData == null ? null : initData.getAppSession()) != null) {
            SocketEventManager socketEventManager = SocketEventManager.INSTANCE;
            IKLog.d("APM", "\u5f00\u59cb\u6ce8\u518c\u957f\u94fe\u63a8\u9001", new Object[0]);
            // The registry is fetched again before each registration. If it is null at that
            // moment, that listener is not added, so onStart can end with fewer than three
            // listeners in place.
            SocketEventRegistry registry = ikApm.getSocketMessengerValue();
            if (registry != null) {
                registry.addListener(SocketEventManager.pingListener);
            }
            SocketEventRegistry registry2 = ikApm.getSocketMessengerValue();
            if (registry2 != null) {
                registry2.addListener(SocketEventManager.traceRouteListener);
            }
            SocketEventRegistry registry3 = ikApm.getSocketMessengerValue();
            if (registry3 != null) {
                registry3.addListener(SocketEventManager.httpListener);
            }
            str = "\u5f00\u59cb\u521d\u59cb\u5316\u8bca\u65ad\u76d1\u63a7";
        } else {
            str = "appSession=null";
        }
        log(str);
    }

    @Override
    public void onStop() {
        // Tasks are cleared first. Removal then passes the same static listener objects that
        // onStart added.
        ApmUtils.clearDiagnosticTasks();
        SocketEventManager socketEventManager = SocketEventManager.INSTANCE;
        IKLog.d("APM", "\u5f00\u59cb\u79fb\u9664\u957f\u94fe\u63a8\u9001\u76d1\u542c", new Object[0]);
        IKApm ikApm = IKApm.INSTANCE;
        SocketEventRegistry registry = ikApm.getSocketMessengerValue();
        if (registry != null) {
            registry.removeListener(SocketEventManager.pingListener);
        }
        SocketEventRegistry registry2 = ikApm.getSocketMessengerValue();
        if (registry2 != null) {
            registry2.removeListener(SocketEventManager.traceRouteListener);
        }
        SocketEventRegistry registry3 = ikApm.getSocketMessengerValue();
        if (registry3 != null) {
            registry3.removeListener(SocketEventManager.httpListener);
        }
        log("\u505c\u6b62\u8bca\u65ad\u76d1\u63a7");
    }
}
