/*
 * Runs one TCP ping probe against a single address and uploads the result as a ReportModel. detect
 * first parses the address. An invalid address is reported at once with code 500 and no time
 * elapsed. Otherwise ping connects a TcpPinger, sends packets once it starts, and hands the
 * resulting TcpPingReport back through a callback. Each path in detect uploads a report and then
 * calls onFinish.
 */
package com.wellara.luban.radar.core.tcp

import android.text.TextUtils
import com.wellara.luban.radar.LuBanRadar
import com.wellara.luban.radar.core.base.BaseDetectTask
import com.wellara.luban.radar.core.report.ReportModel
import com.wellara.luban.tcpping.callback.TcpPingReport
import com.quavatro.ingkee.atom.AtomManager
import com.quavatro.ingkee.logger.IKLog
import app.radar.kit.core.util.format.ReportFormatter
import app.radar.kit.core.util.report.ReportUploader
import app.radar.kit.tcpping.TcpPinger
import app.radar.kit.tcpping.callback.TcpPingCallback
import app.radar.kit.tcpping.listener.PingStateListener
import app.radar.kit.tcpping.net.AddressUtils
import java.util.concurrent.ScheduledExecutorService

internal class TcpPingDetectTask constructor(
    config: TcpPingConfigModel,
    dialRadarName: String,
    scheduler: ScheduledExecutorService
) : BaseDetectTask<TcpPingConfigModel>(config, dialRadarName, scheduler) {
    override val mode: String
        get() = "tcpping"

    override fun detect(
        address: String,
        config: TcpPingConfigModel,
        parentTaskTag: String,
        onFinish: () -> Unit
    ) {
        val packetSizeKb = config.packet_size
        val session = config.session
        val addr = AddressUtils.parse(address)

        // An address that fails this check never reaches the pinger, and the !! on hostName below
        // depends on this check rejecting a null parse result.
        if (!AddressUtils.isValid(addr)) {
            val startTime = System.currentTimeMillis()
            val tcpReport = TcpPingReport()
            tcpReport.code = 500
            tcpReport.errorMsg = "invalid address: $address"
            tcpReport.success = false
            ReportUploader.instance.report(
                ReportModel().apply {
                    this.mode = this@TcpPingDetectTask.mode
                    this.task_id = ReportFormatter.buildTaskId(parentTaskTag, this@TcpPingDetectTask.getCurrentAttempt(), mode)
                    this.dial_radar_name = this@TcpPingDetectTask.getDialRadarName()
                    this.start_time = startTime
                    // end_time equals start_time, so a rejected address shows a zero duration.
                    this.end_time = startTime
                    this.host = address
                    this.resp_code = tcpReport.code
                    this.resp_error_msg = tcpReport.errorMsg
                    this.radar_data = ReportFormatter.toRadarData(tcpReport.data)
                }
            )
            // Called before return so this early path finishes the same way as the ping path.
            onFinish.invoke()
            return
        }

        val hostName = addr!!.hostName
        val port = addr.port

        // Timing starts before the pinger is created, so the duration covers connecting as well as
        // the packet exchange.
        val startTime = System.currentTimeMillis()
        ping(hostName, port, session, packetSizeKb) { tcpReport ->
            val endTime = System.currentTimeMillis()
            ReportUploader.instance.report(
                ReportModel().apply {
                    this.mode = this@TcpPingDetectTask.mode
                    this.task_id = ReportFormatter.buildTaskId(parentTaskTag, this@TcpPingDetectTask.getCurrentAttempt(), mode)
                    this.dial_radar_name = this@TcpPingDetectTask.getDialRadarName()
                    this.start_time = startTime
                    this.end_time = endTime
                    this.host = address
                    this.resp_code = tcpReport.code
                    this.resp_error_msg = tcpReport.errorMsg
                    this.radar_data = ReportFormatter.toRadarData(tcpReport.data)
                }
            )
            IKLog.i(logTag, "Tcp Ping 拨测结果", tcpReport)
            onFinish.invoke()
        }
    }

    /**
     * Creates a TcpPinger for host:port with sessionCount sessions and starts it. On start it
     * sends packets of packetSize. The report from an error, success or failure goes to onResult,
     * and the pinger is then stopped.
     */
    fun ping(
        host: String,
        port: Int,
        sessionCount: Long,
        packetSize: Long,
        onResult: (report: TcpPingReport) -> Unit
    ) {
        val pinger = TcpPinger(
            LuBanRadar.instanceHolder.requireAppContext(),
            host, port, sessionCount, 10
        )
        pinger.start(
            AtomManager.getInstance().atomModel.uid?.let { if (TextUtils.isEmpty(it)) 0L else it.toLong() },
            object : PingStateListener {
                // A start-level error carries no report from the pinger, so one is built here from
                // the code and the cause text.
                override fun onError(code: Int, cause: Throwable, time: Long) {
                    val report = TcpPingReport()
                    report.success = false
                    report.code = code
                    report.errorMsg = cause.toString()
                    onResult(report)
                    // onResult runs before stop, so the upload and onFinish happen while the
                    // pinger is still open.
                    pinger.stop()
                }

                override fun onStart(time: Long) {
                    // Packets are only sent after onStart, that is, once the pinger reports it has
                    // started.
                    pinger.sendPackets(packetSize, 10L, object : TcpPingCallback {
                        override fun onSuccess(report: TcpPingReport) {
                            onResult.invoke(report)
                            pinger.stop()
                        }

                        override fun onFailure(
                            code: Int,
                            errorMsg: String,
                            e: Throwable?,
                            report: TcpPingReport
                        ) {
                            // The pinger's own report is forwarded as it is, so its code and
                            // errorMsg fill the upload.
                            onResult.invoke(report)
                            pinger.stop()
                        }
                    })
                }
            }
        )
    }
}
