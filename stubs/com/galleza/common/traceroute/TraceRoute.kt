// Stand-in for the traceroute library (a native traceroute behind TraceRoute/TraceRouteResult), which no registry
// serves: it probes the host with the machine's `ping` at a growing TTL (or, without a `ping` command, with Java's own
// reachability probe at that TTL) and answers through the TraceRouteCallback.
package com.galleza.common.traceroute

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException

data class TraceRouteResult(val code: Int, val message: String)

object TraceRoute {
    private var callback: TraceRouteCallback? = null

    fun setCallback(callback: TraceRouteCallback?) {
        this.callback = callback
    }

    fun setCallback(build: CallbackBuilder.() -> Unit) = setCallback(CallbackBuilder().apply(build))

    class CallbackBuilder : TraceRouteCallback {
        private var onSuccess: (TraceRouteResult) -> Unit = {}
        private var onUpdate: (String) -> Unit = {}
        private var onFailed: (Int, String) -> Unit = { _, _ -> }
        fun success(block: (TraceRouteResult) -> Unit) { onSuccess = block }
        fun update(block: (String) -> Unit) { onUpdate = block }
        fun failed(block: (Int, String) -> Unit) { onFailed = block }
        override fun onSuccess(result: TraceRouteResult) = onSuccess.invoke(result)
        override fun onUpdate(log: String) = onUpdate.invoke(log)
        override fun onFailed(fd: Int, msg: String) = onFailed.invoke(fd, msg)
    }

    /** [args] as traceroute takes them: the host last, the hop limit as "-m N" (30 when absent). */
    fun traceRoute(args: Array<String>): TraceRouteResult {
        val host = args.last()
        val maxTtl = args.firstOrNull { it.startsWith("-m") }?.substring(2)?.trim()?.toIntOrNull() ?: 30
        val address = try {
            InetAddress.getByName(host)
        } catch (e: UnknownHostException) {
            return TraceRouteResult(-1, "traceroute: unknown host $host").also { callback?.onFailed(it.code, it.message) }
        }
        val out = StringBuilder("traceroute to $host (${address.hostAddress}), $maxTtl hops max\n")
        for (ttl in 1..maxTtl) {
            val start = System.nanoTime()
            val (from, reached) = probe(address, ttl)
            val line = if (from == null) "$ttl  *" else "$ttl  $from  %.3f ms".format((System.nanoTime() - start) / 1e6)
            out.append(line).append('\n')
            callback?.onUpdate(line)
            if (reached) break
        }
        return TraceRouteResult(0, out.toString()).also { callback?.onSuccess(it) }
    }

    /** One probe at [ttl]: the address that answered (null for none) and whether it is the target. */
    private fun probe(address: InetAddress, ttl: Int): Pair<String?, Boolean> = try {
        val process = ProcessBuilder("ping", "-c", "1", "-W", "1", "-t", "$ttl", address.hostAddress).redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().use { it.readText() }
        Regex("[Ff]rom ([0-9a-fA-F.:]*[0-9a-fA-F])").find(text)?.groupValues?.get(1) to (process.waitFor() == 0)
    } catch (e: IOException) {
        // No ping command: this probe names no router on the way, only the target once the TTL reaches it.
        if (address.isReachable(null, ttl, 1000)) address.hostAddress to true else null to false
    }
}
