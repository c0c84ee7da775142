/*
 * Runs a diagnosis requested by a socket event. It takes the first object of the event's "ms"
 * array and that object's "data" field. It passes the data, with the socket report action, to
 * either the ping or the trace-route diagnosis. A static AtomicBoolean per kind refuses a second
 * run of that kind while one is active.
 */
package app.diagnosis;

import com.galleza.common.apm.apmdiagnosis.PingDiagnosis;
import com.galleza.common.apm.apmdiagnosis.SocketEventManager;
import com.galleza.common.apm.apmdiagnosis.SocketEventReportActionKt;
import com.galleza.common.apm.apmdiagnosis.TraceRouteDiagnosis;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SocketEventDispatchTask implements Runnable {
    public final SocketEventManager.SocketEvent $this_executeAndReport;

    public SocketEventDispatchTask(SocketEventManager.SocketEvent socketEvent) {
        this.$this_executeAndReport = socketEvent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SocketEventManager.SocketEvent socketEvent = this.$this_executeAndReport;
        Intrinsics.checkNotNullParameter(socketEvent, "$this_executeAndReport");
        JSONArray messages = socketEvent.getJsonObject().optJSONArray("ms");
        // A missing "ms" array, an empty one, or a first entry that is not an object ends the task
        // before either flag is touched.
        JSONObject firstMessage = messages == null ? null : messages.optJSONObject(0);
        if (firstMessage != null) {
            // Each flag lets only one diagnosis of its kind run at a time.
            AtomicBoolean runningFlag;
            if (socketEvent instanceof SocketEventManager.SocketEvent.PingEvent) {
                runningFlag = SocketEventManager.running;
                // compareAndSet claims the flag atomically. If another ping run holds it, this
                // event is dropped rather than queued.
                if (!runningFlag.compareAndSet(false, true)) {
                    return;
                }
                JSONObject data = firstMessage.optJSONObject("data");
                if (data != null) {
                    PingDiagnosis.INSTANCE.runPingCommand(data, SocketEventReportActionKt.getSocketEventReportAction(), true);
                }
            } else {
                // Events of any other type return before claiming a flag.
                if (!(socketEvent instanceof SocketEventManager.SocketEvent.TraceEvent)) {
                    return;
                }
                runningFlag = SocketEventManager.reported;
                if (!runningFlag.compareAndSet(false, true)) {
                    return;
                }
                JSONObject data = firstMessage.optJSONObject("data");
                TraceRouteDiagnosis traceRouteDiagnosis = TraceRouteDiagnosis.INSTANCE;
                // A missing "data" object skips the diagnosis but still releases the flag below.
                if (data != null) {
                    traceRouteDiagnosis.reallyExecute(data, SocketEventReportActionKt.getSocketEventReportAction(), true);
                }
            }
            // Releases the claimed flag once the diagnosis call returns, so the next event of that
            // kind can run.
            runningFlag.set(false);
        }
    }
}
