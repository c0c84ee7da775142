/*
 * An OkHttp interceptor that, while the component is started, times every request whose decoded
 * path passes the allowed-path filter. It tags each such request with an apmTraceId query
 * parameter and reads the response body without consuming it. It then passes the outcome to
 * submit, which queues a SlaRecordTask on IKApm.ioExecutor. Failed calls are recorded too and then
 * rethrown, so callers see the same result as without the interceptor. TraceRecord defines typed
 * record shapes for http, socket and business calls.
 */
package com.galleza.common.apm.apmsla

import android.os.SystemClock
import app.apm.util.isStarted
import app.sla.SlaRecordTask
import app.sla.Timestamp
import apm.cache.Schedulable
import com.galleza.common.apm.apmcore.IKApm
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object SlaInterceptor: Interceptor, Schedulable {

    override val state: AtomicBoolean = AtomicBoolean()
    /**
     * A null set lets every path through, while a non-null set limits tracing to its members;
     * entries are compared against the URL-decoded path.
     */
    @JvmField
    val allowedPaths = AtomicReference<HashSet<String>>()

    /**
     * Built once on first use. It uses the startup timestamp from IKApm, or the current uptime
     * when that timestamp is 0, so the high half of each id stays fixed for the process.
     */
    private val idGenerator: Timestamp by lazy {
        val t = IKApm.getStartupTimestamp()
        Timestamp(if (t != 0L) t else SystemClock.uptimeMillis())
    }

    override fun onStart() {}

    override fun onStop() {}

    override fun intercept(chain: Interceptor.Chain): Response {
        if (isStarted(this)) {
            // Decoding lets set entries be written in plain form, e.g. an encoded "%20" in the URL
            // matches a space in the entry.
            val path = URLDecoder.decode(chain.request().url.encodedPath, StandardCharsets.UTF_8.name())
            // When allowedPaths is null, contains yields null, and null != false is true, so the
            // path is allowed; the report endpoint itself is never traced.
            if (allowedPaths.get()?.contains(path) != false && path != "/api/sla/report") {
                val start = SystemClock.uptimeMillis()

                // High 32 bits from the generator's base time, low 32 bits from uptime plus thread id
                val id = synchronized(idGenerator) {
                    (idGenerator.timestamp and 0x7FFFFFFF).shl(32) or ((SystemClock.uptimeMillis() + Thread.currentThread().id) and 0xFFFFFFFF)
                }

                // runCatching keeps a thrown failure so it can be recorded before being rethrown
                // below; the request sent on carries the id as apmTraceId.
                val result = runCatching {
                    chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().addQueryParameter("apmTraceId", "${id}").build()).build())
                }
                val response: Response? = result.getOrNull()
                val error: Throwable? = result.exceptionOrNull()

                // Cost covers the whole downstream chain, including any later interceptors.
                val cost = SystemClock.uptimeMillis() - start
                if (response != null) {
                    // peek() reads the body from a copy of the buffered source, so the caller can
                    // still read it. A body that is not JSON, or no body at all, yields three
                    // nulls. For {"dm_error":3,"error_msg":"x"} the result is (3, trace id, "x"),
                    // and a missing dm_error gives 0.
                    val (dmCode, traceId, errorMsg) = response.body?.run {
                        try {
                            JSONObject(String(source().peek().readByteArray(), Charsets.UTF_8)).run {
                                // The trace id comes from header.X-Trace-Id[0] inside the JSON
                                // first, then falls back to the HTTP X-Trace-Id header.
                                Triple(optInt("dm_error"), runCatching { optJSONObject("header")?.optJSONArray("X-Trace-Id")?.getString(0) }.getOrNull() ?: response.header("X-Trace-Id"), if (has("error_msg")) optString("error_msg") else null)
                            }
                        } catch (e: Exception) {
                            Triple(null, null, null)
                        }
                    } ?: Triple(null, null, null)
                    // Any received response counts as not failed, even one with an HTTP 500 code.
                    // A response carrying the Apm-Proxy "true" header is marked type 1 and gets
                    // the messenger session id as ip.
                    submit(
                        callPath = path,
                        cost = cost,
                        failed = false,
                        message = errorMsg ?: response.message,
                        httpCode = response.code,
                        traceId = traceId,
                        dmCode = dmCode,
                        requestType = if ("true" == response.header("Apm-Proxy")) 1 else 2,
                        ip = if ("true" == response.header("Apm-Proxy")) IKApm.getSocketMessengerValue()?.sessionId else null,
                        id = id
                    )
                } else if (null != error) {
                    // Without a response, the message is the cause's message, else the exception
                    // class name.
                    submit(
                        callPath = path,
                        cost = cost,
                        failed = true,
                        message = error.cause?.message ?: error.javaClass.name,
                        httpCode = null,
                        traceId = null,
                        dmCode = null,
                        requestType = 2,
                        ip = null,
                        id = id
                    )
                }
                // The original exception is rethrown unchanged, so upstream error handling behaves
                // the same as without tracing.
                return response ?: throw (error ?: Throwable("Unknown error"))
            }
        }
        // When not started, filtered out, or the report path, the request passes through with no
        // trace id.
        return chain.proceed(chain.request())
    }

    /**
     * Records are dropped when not started or when cost is outside 1..50000 ms, so both 0 ms and
     * 60000 ms are discarded.
     */
    fun submit(callPath: String, cost: Long, failed: Boolean, message: String, httpCode: Int?, traceId: String?, dmCode: Int?, requestType: Int = 2, ip: String? = null, id: Long = 0L) {
        if (isStarted(this) && cost in 1..50000L) {
            IKApm.ioExecutor.execute(SlaRecordTask(callPath, failed, cost, requestType, message, id, ip, dmCode, httpCode, traceId))
        }
    }

    /**
     * The subclasses differ in their type tag and default errorCode: -1 for http and -2 for
     * socket, while business calls must supply their own code.
     */
    sealed class TraceRecord {
        abstract val type: String
        abstract val callPath: String
        abstract val timeCost: Long
        abstract val requestType: Int
        abstract val errorMsg: String?
        abstract val errorCode: Int
        abstract val requestId: Long
        abstract val ipAddress: String?

        data class Http (
            override val type: String = "http",
            override val callPath: String,
            override val timeCost: Long,
            override val requestType: Int,
            override val errorMsg: String,
            override val errorCode: Int = -1,
            @JvmField val httpCode: Int,
            @JvmField val traceId: String?,
            override val requestId: Long,
            override val ipAddress: String?
        ): TraceRecord()

        data class Socket (
            override val type: String = "socket",
            override val callPath: String,
            override val timeCost: Long,
            override val requestType: Int,
            override val errorMsg: String?,
            override val errorCode: Int = -2,
            override val requestId: Long,
            override val ipAddress: String?
        ): TraceRecord()

        data class Business (
            override val type: String = "busi",
            override val callPath: String,
            override val timeCost: Long,
            override val requestType: Int,
            override val errorMsg: String?,
            override val errorCode: Int,
            @JvmField val httpCode: Int,
            @JvmField val traceId: String?,
            override val requestId: Long,
            override val ipAddress: String?
        ): TraceRecord()
    }
}
