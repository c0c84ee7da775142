package com.galleza.common.brilador

import app.brilador.DomainRefreshCallback

/**
 * Forwards every callback to each listener in BrilaDor.listeners, in deque order. Iteration
 * over a LinkedBlockingDeque is weakly consistent, so listeners added or removed during dispatch
 * may or may not be called.
 */
internal class RootUpdateListener : DomainRefreshCallback {
    override fun onRefreshStart() {
        BrilaDor.listeners.forEach { it.onRefreshStart() }
    }

    override fun onRefreshEnd() {
        BrilaDor.listeners.forEach { it.onRefreshEnd() }
    }

    override fun onRefreshCancel() {
        BrilaDor.listeners.forEach { it.onRefreshCancel() }
    }

    override fun onRefreshFailure(url: String, httpCode: Long, cause: Throwable?) {
        BrilaDor.listeners.forEach {
            it.onRefreshFailure(
                url,
                httpCode,
                cause
            )
        }
    }

    override fun onRefreshSuccess(url: String, code: Int, timestamp: Long, msg: String) {
        BrilaDor.listeners.forEach {
            it.onRefreshSuccess(
                url,
                code,
                timestamp,
                msg
            )
        }
    }

    override fun onRetry() {
        BrilaDor.listeners.forEach { it.onRetry() }
    }

    override fun onDomainChanged(msg: String) {
        BrilaDor.listeners.forEach { it.onDomainChanged(msg) }
    }
}
