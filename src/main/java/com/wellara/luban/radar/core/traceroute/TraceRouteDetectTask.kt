/*
 * Runs one traceroute to an address and uploads the outcome. detect reads hops, probes per hop and
 * packet size from the config and calls the nested Traceroute wrapper. Either callback wraps the
 * text in a TraceResultEntity, sends it through report and then calls onFinish. Success is
 * reported with code 0 and an empty message. Failure is reported with code 500 and a "code: x,
 * error_msg: y" string, which also fills the entity detail.
 */
package com.wellara.luban.radar.core.traceroute

import com.wellara.luban.radar.core.base.BaseDetectTask
import com.wellara.luban.radar.core.report.ReportModel
import com.wellara.luban.traceroute.TraceRoute
import com.quavatro.ingkee.logger.IKLog
import app.radar.kit.core.util.format.ReportFormatter
import app.radar.kit.core.util.report.ReportUploader
import app.radar.kit.trace.TraceResult
import java.util.concurrent.ScheduledExecutorService

internal class TraceRouteDetectTask(
    params: TraceRouteConfigModel,
    dialRadarName: String,
    scheduler: ScheduledExecutorService
) : BaseDetectTask<TraceRouteConfigModel>(params, dialRadarName, scheduler) {
    override val mode: String
        get() = "tracert"

    @Suppress("LocalVariableName")
    override fun detect(
        address: String,
        params: TraceRouteConfigModel,
        parentTaskTag: String,
        onFinish: () -> Unit
    ) {
        val hops = params.hops
        val packet_cnt_per = params.packet_cnt_per
        val packet_size = params.packet_size

        // Timing starts before the command runs, and each callback reads its own end time.
        val startTime = System.currentTimeMillis()
        Traceroute().trace(address, hops, packet_cnt_per, packet_size, {
            IKLog.d(logTag, "traceroute 拨测结果：\n ${it.text()}")
            val endTime = System.currentTimeMillis()
            // A fixed "traceroute finish" line is appended after the trace text.
            val traceEntity = TraceResultEntity(
                params.packet_size, params.packet_cnt_per, "${it.text()}traceroute finish\n"
            )

            report(parentTaskTag, traceEntity, startTime, endTime, address, 0)
            onFinish.invoke()

        }, { code, msg ->
            val errorMsg = "code: $code, error_msg: $msg"
            IKLog.d(logTag, "traceroute 任务失败, $errorMsg")

            val endTime = System.currentTimeMillis()
            val traceEntity = TraceResultEntity(
                params.packet_size, params.packet_cnt_per, errorMsg
            )
            report(parentTaskTag, traceEntity, startTime, endTime, address, 500, errorMsg)
            onFinish.invoke()
        })
    }

    /**
     * Builds the ReportModel for both outcomes. errorMsg defaults to empty, so the success path
     * leaves resp_error_msg blank.
     */
    fun report(
        parentTaskTag: String,
        traceEntity: TraceResultEntity,
        startTime: Long,
        endTime: Long,
        address: String,
        respCode: Int,
        errorMsg: String = ""
    ) {
        ReportUploader.instance.report(ReportModel().apply {
            this.mode = this@TraceRouteDetectTask.mode
            this.task_id = ReportFormatter.buildTaskId(parentTaskTag, this@TraceRouteDetectTask.getCurrentAttempt(), mode)
            this.dial_radar_name = this@TraceRouteDetectTask.getDialRadarName()
            this.start_time = startTime
            this.end_time = endTime
            this.host = address
            this.resp_code = respCode
            this.resp_error_msg = errorMsg
            this.radar_data = ReportFormatter.toRadarData(traceEntity)
        })
    }

    /**
     * Wrapper that turns the parameters into an argument array and runs it through
     * TraceRoute.instance with the given callbacks.
     */
    class Traceroute {
        fun trace(
            address: String,
            hops: Long,
            packetCntPer: Long,
            packetSize: Long,
            onSuccess: (result: TraceResult) -> Unit,
            onFailed: (code: Int, msg: String) -> Unit
        ) {
            // -m sets the maximum hops and -q the probes per hop, followed by the address, with
            // the packet size last.
            val cmd = arrayOf("tracert", "-m", "$hops", "-q", "$packetCntPer", address,packetSize.toString())
            val traceRoute = TraceRoute.instance
            traceRoute.setCallback {
                this.onSuccess { onSuccess(it) }
                this.onFailed { code, msg -> onFailed(code, msg) }
                // 逐行输出不做处理
                this.output { }
            }
            traceRoute.execute(cmd)
        }
    }

}
