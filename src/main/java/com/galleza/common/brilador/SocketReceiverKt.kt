/*
 * Lazily starts one shared background thread, whose looper runs SocketCheckHandler.
 */
@file:JvmName("SocketReceiverKt")

package com.galleza.common.brilador

import android.os.HandlerThread

internal val dynamicHandlerThread = lazy {
    HandlerThread("BrilaDorThread").apply {
        start()
    }
}
