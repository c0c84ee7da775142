/*
 * Receives ping, traceroute and HTTP diagnosis commands as JSON through three socket listeners.
 * Each entry of the command's "ms" array becomes a task model, which is queued on PingDiagnosis,
 * TraceRouteDiagnosis or HttpDiagnosis before that runner is started. For ping and trace, a
 * message whose handling throws is wrapped in a SocketEvent instead. That event is posted to a
 * worker-looper handler after a random delay, and SocketEventHandler then passes it to the IO
 * executor. The handler is built lazily on the first delayed post.
 */
package com.galleza.common.apm.apmdiagnosis

import android.os.Message
import android.os.SystemClock

import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.model.reportnetwork.Http
import com.galleza.common.apm.apmcore.model.reportnetwork.HttpData
import com.galleza.common.apm.apmcore.model.reportnetwork.Ping
import com.galleza.common.apm.apmcore.model.reportnetwork.PingData
import com.galleza.common.apm.apmcore.model.reportnetwork.Trace
import com.galleza.common.apm.apmcore.model.reportnetwork.TraceData
import com.galleza.common.apm.apmcore.utils.getDefaultMoshi
import com.galleza.common.apm.apmcore.utils.getWorkerLooper
import com.quavatro.ingkee.logger.IKLog

import com.squareup.moshi.Types

import app.diagnosis.DiagnosisPlugin
import app.monitor.socket.SocketEventListener

import java.lang.reflect.ParameterizedType
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.random.Random

import org.json.JSONObject

object SocketEventManager {

    /**
     * Built on first use, so no worker looper is needed until a delayed event is sent; the !!
     * throws if getWorkerLooper returns null at that moment.
     */
    private val socketEventHandler by lazy { SocketEventHandler(getWorkerLooper()!!) }

    @JvmField
    val pingListener = PingListener()

    @JvmField
    val traceRouteListener = TraceRouteListener()

    @JvmField
    val httpListener = HttpListener()

    @JvmField
    val running = AtomicBoolean(false)

    @JvmField
    val reported = AtomicBoolean(false)

    /**
     * Posts the event after a random delay inside a window taken from the first "ms" entry's delay
     * in seconds, defaulting to 20 seconds when the array or its first object is absent.
     */
    private fun sendDelayedEvent(event: SocketEvent) {
        // Seconds become milliseconds: a delay of 30 gives 30000; a present first object without a
        // delay key reads as 0, not 20.
        val time = event.jsonObject.let { it.optJSONArray("ms")?.let {
            it.optJSONObject(0)?.optLong("delay")
        } ?: 20L } * 1_000
        // Spread the dispatch randomly over the configured delay window
        val r = SystemClock.uptimeMillis().let {
            // The max keeps the bound above zero, so a zero or negative window gives nextLong(0,
            // 1), which is always 0 and means immediate dispatch; a 20000 ms window draws from 0
            // up to 19999. Seeding with uptime gives a fresh draw per call.
            Random(it).nextLong(0, max(time, 1L))
        }
        // obtain binds the message to the handler, whose handleMessage only checks that obj is a
        // SocketEvent; what is not read there.
        Message.obtain(socketEventHandler).let { msg ->
            msg.obj = event
            msg.what = 0
            socketEventHandler.sendMessageDelayed(msg, r)
        }
    }

    /**
     * Carries the raw command JSON unchanged; the subclass records whether it arrived as a ping or
     * a trace command.
     */
    sealed class SocketEvent(val jsonObject: JSONObject) {
        class PingEvent(jsonObject: JSONObject) : SocketEvent(jsonObject)
        class TraceEvent(jsonObject: JSONObject) : SocketEvent(jsonObject)
    }

    class PingListener : SocketEventListener {
        override fun onReceive(type: String?, diagnosisId: String?, action: String?, msg: JSONObject) {
            IKApm.getPlugin(DiagnosisPlugin::class.java)?.log("收到Ping诊断命令")
            val list: MutableList<Ping> = ArrayList()
            var isScheduledTasks = false
            // Any exception in this block skips the flag below and sends the whole raw message
            // down the delayed path instead.
            try {
                val items = msg.optJSONArray("ms")
                if (items != null) {
                    val size = items.length()
                    if (size > 0) {
                        for (i in 0 until size) {
                            val item = items.optJSONObject(i)
                            // Entries without a data object are skipped; a null item throws here
                            // and ends in the catch block.
                            val data = item.optJSONObject("data") ?: continue
                            val host = data.optString("host")
                            // optInt yields 0 when times is missing or not a number.
                            val times = data.optInt("times")
                            val diagnosToolData = PingData(host, times)
                            val diagnosis = Ping(
                                diagnosToolData,
                                item.optLong("delay"),
                                item.optString("diagnosisId") ?: "",
                                item.optLong("endTime"),
                                item.optLong("schedule"),
                                item.optLong("startTime"),
                                item.optString("tp") ?: "",
                            )
                            list.add(diagnosis)
                        }
                    }
                    // The whole batch is queued before the runner starts, so it sees every parsed
                    // entry.
                    if (list.size > 0) {
                        PingDiagnosis.pingQueue.addAll(list)
                        PingDiagnosis.executePingDiagnosis()
                    } else {
                        IKLog.d("APM", "没有任务")
                    }
                }
                // Reached whenever nothing threw, including a missing "ms" array or one where
                // every entry was skipped, so those cases only log.
                isScheduledTasks = true
            } catch (ignored: Exception) {
            }
            if (isScheduledTasks) {
                IKLog.d("APM", "收到Ping周期性任务")
            } else {
                // Only an exception leads here, and the raw message is dispatched later through
                // the handler and the IO executor.
                sendDelayedEvent(SocketEvent.PingEvent(msg))
                IKLog.d("APM", "收到Socket事件Ping命令")
            }
        }

        override fun getAllowedTypes(): List<String> = listOf("apm.diagnosis.ping")

        override fun getAllowedGroups(): List<String> = listOf("c.proxy.kaiming")
    }

    class TraceRouteListener : SocketEventListener {
        override fun onReceive(type: String?, diagnosisId: String?, action: String?, msg: JSONObject) {
            IKApm.getPlugin(DiagnosisPlugin::class.java)?.log("收到traceroute诊断命令")
            IKLog.d("APM", "收到后台TraceRoute任务")
            var isScheduledTasks = false
            // Same flow as ping: an exception anywhere in this block routes the raw message to the
            // delayed path.
            try {
                val items = msg.optJSONArray("ms")
                if (items != null) {
                    val size = items.length()
                    if (size > 0) {
                        val list: MutableList<Trace> = ArrayList()
                        for (i in 0 until size) {
                            val item = items.optJSONObject(i)
                            val data = item.optJSONObject("data") ?: continue
                            val host = data.optString("host")
                            val maxTtl = data.optInt("maxTtl")
                            val port = data.optInt("port")
                            val proto = data.optString("proto")
                            val verbose = data.optInt("verbose")
                            val waittime = data.optInt("waittime")
                            val diagnosToolData = TraceData(host, maxTtl, port, proto, verbose, waittime)
                            val diagnosis = Trace(
                                diagnosToolData,
                                item.optLong("delay"),
                                item.optString("diagnosisId") ?: "",
                                item.optLong("endTime"),
                                item.optLong("schedule"),
                                item.optLong("startTime"),
                                item.optString("tp") ?: "",
                            )
                            list.add(diagnosis)
                        }
                        // Unlike ping, an empty result is not logged.
                        if (list.size > 0) {
                            TraceRouteDiagnosis.traceQueue.addAll(list)
                            TraceRouteDiagnosis.executeTraceDiagnosis()
                        }
                    }
                }
                // Also set when "ms" is missing or empty, so those cases count as handled with no
                // queued work.
                isScheduledTasks = true
            } catch (ignored: Exception) {
            }
            if (isScheduledTasks) {
                IKLog.d("APM", "收到TraceRoute周期性任务")
            } else {
                IKLog.d("APM", "收到Socket事件Trace命令")
                // Only reached after an exception, so a message that parsed normally is never
                // dispatched twice.
                sendDelayedEvent(SocketEvent.TraceEvent(msg))
            }
        }

        override fun getAllowedTypes(): List<String> = listOf("apm.diagnosis.trace")

        override fun getAllowedGroups(): List<String> = listOf("c.proxy.kaiming")
    }

    class HttpListener : SocketEventListener {
        override fun onReceive(type: String?, diagnosisId: String?, action: String?, msg: JSONObject) {
            IKApm.getPlugin(DiagnosisPlugin::class.java)?.log("收到httpDialing诊断命令")
            IKLog.d("APM", "收到后台配置更新,需要停止掉当前task")
            // There is no delayed fallback here: an exception is only printed, and entries parsed
            // before it are not queued.
            try {
                val items = msg.optJSONArray("ms")
                if (items != null) {
                    val size = items.length()
                    val list: MutableList<Http> = ArrayList()
                    if (size > 0) {
                        for (i in 0 until size) {
                            val item = items.optJSONObject(i)
                            val data = item.optJSONObject("data") ?: continue
                            // A missing headers object becomes the text "null" through Kotlin's
                            // nullable toString before Moshi parses it.
                            val headers: MutableMap<String, String>? =
                                data.optJSONObject("headers").let { headersJson: JSONObject? ->
                                    val buildType: ParameterizedType =
                                        Types.newParameterizedType(MutableMap::class.java, String::class.java, String::class.java)
                                    val type = getDefaultMoshi().adapter<MutableMap<String, String>>(buildType)
                                    type.fromJson(headersJson.toString())
                                }
                            val diagnosToolData =
                                headers?.let {
                                    val body = data.optString("body")
                                    val method = data.optString("method")
                                    val url = data.optString("url")
                                    HttpData(body, headers, method, url)
                                }
                            val diagnosis = diagnosToolData?.let {
                                Http(
                                    diagnosToolData,
                                    item.optLong("delay"),
                                    item.optString("diagnosisId") ?: "",
                                    item.optLong("endTime"),
                                    item.optLong("schedule"),
                                    item.optLong("startTime"),
                                    item.optString("tp") ?: "",
                                )
                            }
                            // Only fully built entries reach the list.
                            diagnosis?.let(list::add)
                        }
                    }
                    // Tasks are appended to the existing queue; startNextTask is called once for
                    // the whole batch.
                    if (list.size > 0) {
                        HttpDiagnosis.taskQueue.addAll(list)
                        HttpDiagnosis.startNextTask()
                    } else {
                        IKLog.d("APM", "后台没有配置任务")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun getAllowedTypes(): List<String> = listOf("apm.diagnosis.http")

        override fun getAllowedGroups(): List<String> = listOf("c.proxy.kaiming")
    }
}
