/*
 * Bundles the context, config and callback of one setup with lazily created shared resources.
 * These are an executor backed by the IO coroutine dispatcher, the concurrent in-memory domain map
 * that BrilaDor queries, and a DomainStore tied to the config's test mode.
 */
package com.galleza.common.brilador

import android.content.Context
import app.brilador.DomainConfig
import app.brilador.DomainRefreshCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

class BrilaDorImpl(
    @JvmField val context: Context,
    @JvmField val configs: DomainConfig,
    @JvmField val domainUpdateListener: DomainRefreshCallback
) {
    private val ioExecutorHolder = lazy {
        Dispatchers.IO.asExecutor()
    }
    val executor: Executor
        get() = ioExecutorHolder.value
    private val domainsHolder = lazy {
        ConcurrentHashMap<String, String>()
    }
    val domains: ConcurrentHashMap<String, String>
        get() = domainsHolder.value

    val domainStore: DomainStore
        get() = domainStoreHolder.value
    private val domainStoreHolder = lazy {
        DomainStore(context, configs.testMode)
    }
}
