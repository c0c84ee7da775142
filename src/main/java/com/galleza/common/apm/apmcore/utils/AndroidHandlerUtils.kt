/*
 * Lazily provides a started background worker looper, the main looper, and a main-thread Handler.
 */
package com.galleza.common.apm.apmcore.utils

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

val workerHandlerThread = lazy {
    // Started on first access, so getWorkerLooper can read its looper.
    object : HandlerThread("apm-worker") {}.also {
        it.start()
    }
}

val mainHandlerLooper = lazy {
    Looper.getMainLooper()
}

fun getWorkerLooper(): Looper {
    return workerHandlerThread.value.looper
}

fun getMainLooper(): Looper {
    return mainHandlerLooper.value
}

@JvmField
val mainHandler = lazy {
    Handler(getMainLooper())
}
