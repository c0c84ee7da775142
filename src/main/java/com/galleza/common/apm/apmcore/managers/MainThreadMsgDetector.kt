/*
 * Installs itself as the main Looper's message-logging Printer and passes each logged line to
 * registered observers. queueIdle runs whenever the main queue goes idle. If the current printer
 * is not this object, it stores that printer and installs this one. Because queueIdle returns
 * true, the handler stays registered and reinstalls itself after any later replacement.
 */
package com.galleza.common.apm.apmcore.managers

import android.os.Looper
import android.os.MessageQueue
import android.util.Printer
import com.galleza.common.apm.apmcore.utils.getMainLooper
import com.quavatro.ingkee.logger.IKLog
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicReference

object MainThreadMsgDetector : Printer, MessageQueue.IdleHandler {

    interface MessageObserver {
        fun onMessage(message: String)
        fun onDispatchMessage(message: String)
    }

    @JvmField
    val originMainHandlerPrinter = lazy {
        AtomicReference<Printer?>(null)
    }

    val msgObservers by lazy {
        LinkedBlockingDeque<MessageObserver>()
    }

    override fun println(x: String?) {
        x?.let {
            // Lines containing '>', such as the Looper's dispatch-start line, go to
            // onDispatchMessage; all other lines go to onMessage.
            if (it.contains(">")) {
                msgObservers.forEach { observer ->
                    observer.onDispatchMessage(x)
                }
            } else {
                msgObservers.forEach { observer ->
                    observer.onMessage(x)
                }
            }
        }
    }

    override fun queueIdle(): Boolean {
        if (findOriginPrinter(getMainLooper()) != this) {
            originMainHandlerPrinter.value.set(findOriginPrinter(getMainLooper()))
            getMainLooper().setMessageLogging(this)
        }
        // Returning true keeps this handler on the queue, so the check repeats on every idle.
        return true
    }

    fun findOriginPrinter(looper: Looper): Printer? {
        try {
            // Looper's mLogging field is private, so it is read via reflection
            val declaredFields = Looper::class.java.declaredFields
            val logging = declaredFields.firstOrNull { field -> field.name == "mLogging" }
                ?: throw IllegalStateException("didn't find logging field")
            logging.isAccessible = true
            // Yields null when the field holds no Printer or a value of another type.
            return logging.get(looper) as? Printer?
        } catch (e: Throwable) {
            // Any reflection failure is logged here, and the method returns null.
            IKLog.e("APM", "获取Printer失败: ${e.message}")
        }
        return null
    }
}
