package com.galleza.common.brilador

import app.brilador.DomainRefreshCallback
import com.wellara.apm.sla.SlaInterceptor
import okhttp3.OkHttpClient
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicReference

object BrilaDor {
    /**
     * Null until an implementation is set. Until then every lookup returns null and hasDomains
     * returns false.
     */
    private val impl = AtomicReference<BrilaDorImpl?>()
    internal val listeners = LinkedBlockingDeque<DomainRefreshCallback>()
    var okHttpClient: OkHttpClient? = null

    // In test mode a "Test"-prefixed key takes precedence over the plain key
    fun getDomain(domainKey: String): String? = impl.get()?.run {
        if (configs.testMode) {
            getLoadedDomain("Test$domainKey") ?: getLoadedDomain(domainKey)
        } else {
            getLoadedDomain(domainKey)
        }
    }

    fun getLoadedDomain(domainKey: String): String? = impl.get()?.domains?.get(domainKey)

    fun hasDomains() = impl.get()?.run { domains.isNotEmpty() }
        ?: false

    private val defaultOkHttpClient = lazy {
        val rootClientBuilder = OkHttpClient.Builder()
        // If SlaInterceptor cannot be loaded, the client is still built, just without that
        // interceptor.
        runCatching {
            SlaInterceptor
        }.getOrNull()?.let {
            rootClientBuilder.addInterceptor(it)
        }
        rootClientBuilder.build()
    }
    private val rootUpdateListeners = lazy {
        RootUpdateListener()
    }
}
