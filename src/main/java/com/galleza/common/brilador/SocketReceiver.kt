/*
 * Receives domain updates pushed over a long connection and applies them to the persisted store,
 * the shared in-memory domain map and the callback. A SocketCheckHandler on the shared background
 * thread waits for the connection and then registers msgObserver. Each message is parsed into a
 * DomainResult; on success, cos urls and domains are saved and merged. stop cancels pending checks
 * and unregisters the observer.
 */
package com.galleza.common.brilador

import app.apm.util.ApmUtils
import app.brilador.DomainConfig
import app.brilador.DomainRefreshCallback
import app.brilador.DomainResult
import com.wellara.conn.core.msgcenter.MsgCenter
import com.wellara.conn.core.msgcenter.MsgObserver
import com.quavatro.ingkee.logger.IKLog
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class SocketReceiver(
    private val configs: DomainConfig,
    val store: DomainStore,
    val domainUpdateListener: DomainRefreshCallback,
    val domains: ConcurrentHashMap<String, String>
) {
    private val msgObserverHolder = lazy {
        MsgObserver { msg -> onSocketMessage(msg) }
    }
    internal val msgObserver: MsgObserver
        get() = msgObserverHolder.value
    private val socketCheckHandlerHolder = lazy {
        SocketCheckHandler(this, dynamicHandlerThread.value.looper)
    }
    internal val socketCheckHandler: SocketCheckHandler
        get() = socketCheckHandlerHolder.value

    fun stop() {
        socketCheckHandler.removeMessages(0)
        // Unregistering is wrapped so that a failure from the message center does not escape stop.
        runCatching {
            MsgCenter.getInstance().unregisterMsgObserver(msgObserver)
        }
    }

    private fun onSocketMessage(msg: JSONObject) {
        val parseResult = runCatching {
            val jo = JSONObject(msg.toString())
            val msgData = jo.getJSONArray("ms")
            // Only the first element of "ms" is read. A missing key or an empty array throws and
            // becomes DomainResult.Failure.
            val domain = msgData.getJSONObject(0).getJSONObject("dy_do")
            val pathJa = domain.optJSONArray("path")
            val domainPath = mutableListOf<String>().apply {
                // A missing "path" array gives size 0 and an empty list. Blank entries are
                // skipped, so ["a", "", "b"] yields [a, b].
                val size = pathJa?.length() ?: 0
                if (size > 0) {
                    for (i in 0 until size) {
                        val path = pathJa?.optString(i)
                        if (!path.isNullOrBlank()) {
                            add(path)
                        }
                    }
                }
            }
            val values = domain.getJSONObject("values").toString()
            ApmUtils.parseConfigResponse(configs, values)
                .run {
                    // Paths pushed by the socket are appended to the parsed cos urls
                    if (this is DomainResult.Success) {
                        DomainResult.Success(cosUrls + domainPath, this.domains)
                    } else this
                }
        }.getOrElse { e ->
            DomainResult.Failure(e)
        }
        if (parseResult is DomainResult.Success) {
            store.saveCosUrls(parseResult.cosUrls)
            store.saveDomains(parseResult.domains)
            // putAll merges the new domains: keys absent from this message keep their old values
            // in memory, while the stored JSON holds only this message's domains.
            domains.putAll(parseResult.domains)
            IKLog.d("BrilaDor", "Updated domains by socket")
        }
        IKLog.d("BrilaDor", "Receive socket msg: $msg")
        // The callback fires for every message, including messages that failed to parse.
        domainUpdateListener.onDomainChanged(msg.toString())
    }
}
