/*
 * Bridges the Conn2 connection library to SocketEventListener subscribers. onStart registers one
 * MsgObserver with MsgCenter, and each incoming message JSON is parsed in dispatchMessage and
 * fanned out to the listeners whose group and type filters match. Each Conn2 touchpoint is lazy,
 * wrapped in runCatching and guarded by isFacadeAvailable, so if that check fails these values
 * stay null and start and stop do nothing.
 */
package com.galleza.common.apm.apmcore.socketmessenger

import com.wellara.conn.conn.Connection
import com.wellara.conn.core.connect.ConnectStrategy
import com.wellara.conn.core.msgcenter.MsgCenter
import com.wellara.conn.core.msgcenter.MsgObserver
import com.wellara.conn.core.uint.UInt16
import com.wellara.facade.InKeConnFacade
import com.quavatro.ingkee.logger.IKLog
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 实现基于Conn2Facade的Socket消息订阅指令
 *
 */
internal object Conn2SocketMessenger : SocketEventRegistry {

    /**
     * Walks facade, launcher and conn. Any null link or thrown error yields null, and getSessionId
     * then returns null.
     */
    private val socketConn by lazy {
        if (isFacadeAvailable()) {
            runCatching {
                val connFacade = InKeConnFacade.getInstance()
                val launcher = connFacade?.launcher
                launcher?.conn
            }.getOrNull()
        } else {
            null
        }
    }

    private val messageType by lazy {
        if (isFacadeAvailable()) {
            runCatching {
                UInt16.of(21)
            }.getOrNull()
        } else {
            null
        }
    }

    /**
     * The deque lets listeners be added or removed while dispatchMessage iterates, because its
     * weakly consistent iterator does not throw ConcurrentModificationException.
     */
    private val observers by lazy { LinkedBlockingDeque<SocketEventListener>() }

    /**
     * onStart and onStop reuse this single instance, so unregistering removes the same object that
     * was registered.
     */
    private val internalMessageObserver by lazy {
        if (isFacadeAvailable()) {
            runCatching {
                MsgObserver { msgJson -> dispatchMessage(msgJson) }
            }.getOrNull()
        } else {
            null
        }
    }

    /**
     * Nothing in this object sets the flag; it is only handed out through getState.
     */
    private val state = AtomicBoolean(false)

    override fun onStart() {
        val observer = internalMessageObserver
        if (isFacadeAvailable() && observer != null) {
            // Registers with "*" for both selectors, and each listener's filtering happens later
            // in dispatchMessage.
            MsgCenter.getInstance().registerMsgObserver("*", "*", observer)
        }
    }

    override fun onStop() {
        val observer = internalMessageObserver
        if (isFacadeAvailable() && observer != null) {
            MsgCenter.getInstance().unregisterMsgObserver(observer)
        }
    }

    override fun getState(): AtomicBoolean = state

    override fun addListener(listener: SocketEventListener) {
        observers.add(listener)
    }

    override fun removeListener(listener: SocketEventListener) {
        observers.remove(listener)
    }

    override fun getSessionId(): String? {
        // 通过反射读取connectStrategy, 取当前连接的远端地址
        return socketConn?.run {
            runCatching {
                // A missing field, a null active channel or a non-InetSocketAddress remote address
                // is caught here, logged, and turned into null.
                val field = Connection::class.java.getDeclaredField("connectStrategy")
                field.isAccessible = true
                val connectStrategy: ConnectStrategy = field.get(this) as ConnectStrategy
                val socketAddress = connectStrategy.activeChannel.remoteAddress() as InetSocketAddress
                socketAddress.address.hostAddress + ":" + socketAddress.port
            }.onFailure {
                IKLog.e("获取长链接IP地址失败: ${it.message}", it)
            }.getOrNull()
        }
    }

    /**
     * 兼容处理: 判断是否集成了Conn2
     */
    private fun isFacadeAvailable(): Boolean {
        // Only checks that the facade class loads. A missing class throws, and runCatching turns
        // that into false.
        return runCatching {
            InKeConnFacade::class.java
        }.isSuccess
    }

    private fun dispatchMessage(msgJson: JSONObject) {
        // optString returns an empty string for a missing key, so these values are null only when
        // "b" or "ms" is absent.
        var msgGroup: String? = msgJson.optJSONObject("b")?.optString("ev")
        var msgId: String? = msgJson.optJSONObject("b")?.optString("id")
        var msgType: String? = msgJson.optJSONArray("ms")?.optJSONObject(0)?.optString("tp")

        observers.forEach {
            val allowedGroups = it.getAllowedGroups()
            val allowedTypes = it.getAllowedTypes()
            // An empty set means no filter on that dimension. For example, with no groups and
            // types {"x"}, a message of any group with type "x" is delivered.
            if ((allowedGroups.isEmpty() || allowedGroups.contains(msgGroup))
                && (allowedTypes.isEmpty() || allowedTypes.contains(msgType))) {
                it.onReceive(msgGroup, msgType, msgId, msgJson)
            }
        }
    }

}
