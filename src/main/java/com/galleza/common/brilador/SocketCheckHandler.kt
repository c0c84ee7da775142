/*
 * Runs on its looper and checks every two seconds whether the connection's channel is active. Once
 * it is, the handler registers the receiver's observer for domain messages.
 */
package com.galleza.common.brilador

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.wellara.conn.core.msgcenter.MsgCenter
import com.wellara.facade.InKeConnFacade

internal class SocketCheckHandler(private val receiver: SocketReceiver, looper: Looper) : Handler(
    looper
) {
    // Polls until the socket channel is active, then subscribes to domain messages
    override fun handleMessage(msg: Message) {
        val isConnected =
            InKeConnFacade.getInstance().launcher.conn?.isChannelActive == true
        if (isConnected) {
            MsgCenter.getInstance().registerMsgObserver(
                "s.domain.kaiming",
                "dy.do",
                receiver.msgObserver
            )
        } else {
            // Reposts with what 0, the code that SocketReceiver.stop removes, so stopping cancels
            // a pending retry.
            sendEmptyMessageDelayed(0, 2000L)
        }
    }
}
