/*
 * Runs one ICMP probe against one address by launching the system ping command, timing it, parsing
 * its text output and reporting the result. detect drives each step on the calling thread. The
 * nested Ping runs the process and returns its stdout. PingParseResult turns that text into a
 * response code and entity. ReportUtils then receives a ReportModel, and only after that is
 * onFinish invoked.
 */
package com.wellara.luban.radar.core.icmp

import com.wellara.luban.radar.core.base.BaseDetectTask
import com.wellara.luban.radar.core.report.ReportModel
import com.quavatro.ingkee.logger.IKLog
import lib.radar.dial.probe.core.net.isIpv6Address
import lib.radar.dial.probe.core.ping.PingParseResult
import lib.radar.dial.probe.core.report.ReportUtils
import lib.radar.dial.probe.core.util.idStr
import lib.radar.dial.probe.core.util.toRawDate

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.ScheduledExecutorService

class IcmpPingDetectTask(params: IcmpPingConfigModel, dialRadarName: String, scheduler: ScheduledExecutorService) : BaseDetectTask<IcmpPingConfigModel>(params, dialRadarName, scheduler) {

    override val mode: String
        get() = "icmpping"

    override fun detect(address: String, params: IcmpPingConfigModel, parentTaskTag: String, onFinish: () -> Unit) {
        val ping = Ping()
        val startTime = System.currentTimeMillis()
        // 开始执行 ping
        val pingResultStr = ping.ping(address, params.packet_cnt_per, params.packet_size)
        // The ping call blocks until the process ends, so the elapsed time covers process start-up
        // as well as the echo round trips.
        val endTime = System.currentTimeMillis()
        val pingParseResult = PingParseResult.parse(pingResultStr)
        // The packet size comes from the config, not from the output; nothing is set when no
        // entity was parsed.
        pingParseResult.entity?.packet_size = params.packet_size
        IKLog.i(tag, "Icmp Ping 拨测结果", pingResultStr)
        // 最后调用 report，上报结果
        ReportUtils.report(
                ReportModel().apply {
                    mode = this@IcmpPingDetectTask.mode
                    task_id = idStr(parentTaskTag, currentAttempt, this@IcmpPingDetectTask.mode)
                    dial_radar_name = dialRadarName
                    start_time = startTime
                    end_time = endTime
                    host = address
                    resp_code = pingParseResult.respCode
                    resp_error_msg = pingParseResult.respErrorMsg
                    radar_data = toRawDate(pingParseResult.entity)
                }
        )
        // Runs only after ReportUtils.report returns.
        onFinish()
    }

    /**
     * Holds one shell ping process. The field is volatile and written under the instance lock, so
     * destroyProcess can run from another thread while ping is blocked reading output.
     */
    class Ping {
        @Volatile
        @JvmField
        var process: Process? = null

        fun ping(address: String, packetCntPer: Long, packetSize: Long): String {
            // IPv6 targets use ping6. -c is the echo count and -s the payload bytes, so 3 and 56
            // give "ping -c 3 -s 56 host".
            val cmd = if (isIpv6Address(address)) {
                "ping6 -c $packetCntPer -s $packetSize $address"
            } else {
                "ping -c $packetCntPer -s $packetSize $address"
            }
            val resultStrBuilder = StringBuilder()
            var bufferedReader: BufferedReader? = null
            try {
                synchronized(this) {
                    process = Runtime.getRuntime().exec(cmd)
                }
                // Only stdout is read, to end of stream, before waitFor.
                bufferedReader = BufferedReader(InputStreamReader(process!!.inputStream))
                bufferedReader.forEachLine {
                    resultStrBuilder.append(it).append("\n")
                }
                process!!.waitFor()
            } catch (e: Throwable) {
                // After any failure, such as an exec error or the process being destroyed
                // mid-read, the method still returns what was collected, which may be empty.
                IKLog.i("Icmp Ping", "ping 任务异常中断，cmd: $cmd")
                e.printStackTrace()
            } finally {
                try {
                    bufferedReader?.close()
                } catch (e: Exception) {
                }
                // The process is destroyed and cleared after a normal exit too, so a later
                // destroyProcess does nothing.
                destroyProcess()
            }
            return resultStrBuilder.toString()
        }

        /**
         * Shares the lock with the exec assignment, so it never sees a half-set process; with no
         * process it only stores null.
         */
        fun destroyProcess() {
            synchronized(this) {
                process?.destroy()
                process = null
            }
        }
    }

}
