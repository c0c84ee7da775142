package com.galleza.common.brilador

import app.brilador.DomainRefreshCallback

/**
 * Forwards every callback to each listener in BrilaDor.updateListeners, in deque order. Iteration
 * over a LinkedBlockingDeque is weakly consistent, so listeners added or removed during dispatch
 * may or may not be called.
 */
class RootUpdateListener : DomainRefreshCallback {
    override fun onRefreshStart() {
        BrilaDor.updateListeners.forEach { it.onRefreshStart() }
    }

    override fun onRefreshSuccess() {
        BrilaDor.updateListeners.forEach { it.onRefreshSuccess() }
    }

    override fun onRefreshCancel() {
        BrilaDor.updateListeners.forEach { it.onRefreshCancel() }
    }

    override fun onRequestFailure(url: String, costMs: Long, error: Throwable?) {
        BrilaDor.updateListeners.forEach {
            it.onRequestFailure(
                url,
                costMs,
                error
            )
        }
    }

    override fun onResponse(url: String, code: Int, costMs: Long, message: String) {
        BrilaDor.updateListeners.forEach {
            it.onResponse(
                url,
                code,
                costMs,
                message
            )
        }
    }

    override fun onRefreshFail() {
        BrilaDor.updateListeners.forEach { it.onRefreshFail() }
    }

    override fun onLog(message: String) {
        BrilaDor.updateListeners.forEach { it.onLog(message) }
    }

    override fun onDomainChanged(msg: String) {
        BrilaDor.updateListeners.forEach { it.onDomainChanged(msg) }
    }
}
