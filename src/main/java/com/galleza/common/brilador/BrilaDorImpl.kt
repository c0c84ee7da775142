package com.galleza.common.brilador

import android.content.Context
import app.brilador.DomainConfig
import app.brilador.DomainRefreshCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import java.util.concurrent.ConcurrentHashMap

/**
 * Every member is lazy. The store, which may clear persisted data when constructed, is only
 * created on first access.
 */
internal class BrilaDorImpl(
    private val context: Context,
    val configs: DomainConfig,
    private val domainUpdateListener: DomainRefreshCallback
) {
    internal val ioExecutorHolder = lazy {
        Dispatchers.IO.asExecutor()
    }
    private val domainsHolder = lazy {
        ConcurrentHashMap<String, String>()
    }
    internal val domains: ConcurrentHashMap<String, String>
        get() = domainsHolder.value

    internal val domainStore: DomainStore
        get() = domainStoreHolder.value
    private val domainStoreHolder = lazy {
        DomainStore(context, configs.testMode)
    }
    private val socketReceiverHolder = lazy {
        // The receiver shares this map, so socket updates show up in domains without copying.
        SocketReceiver(configs, domainStore, domainUpdateListener, domains)
    }
}
