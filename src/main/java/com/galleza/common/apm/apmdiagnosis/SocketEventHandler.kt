/*
 * Hands SocketEvent messages from the worker looper to the IO executor, where a
 * SocketEventDispatchTask runs them; any other message payload is ignored.
 */
package com.galleza.common.apm.apmdiagnosis

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.galleza.common.apm.apmcore.IKApm

import app.diagnosis.SocketEventDispatchTask

internal class SocketEventHandler(looper: Looper) : Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val obj = msg.obj
        if (obj is SocketEventManager.SocketEvent) {
            IKApm.ioExecutor.execute(SocketEventDispatchTask(obj))
        }
    }
}
