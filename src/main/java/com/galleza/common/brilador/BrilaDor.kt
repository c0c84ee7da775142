/*
 * Holds the process-wide state for domain lookup: an atomically swapped BrilaDorImpl whose domains
 * map answers every query, a deque of refresh listeners, and a lazily built OkHttp client and root
 * listener. Each lookup returns null, and hasDomains returns false, while impl is unset.
 */
package com.galleza.common.brilador

import app.brilador.DomainRefreshCallback
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicReference

object BrilaDor {
    @JvmField
    val impl = AtomicReference<BrilaDorImpl?>()
    @JvmField
    val updateListeners = LinkedBlockingDeque<DomainRefreshCallback>()
    @JvmField
    var okHttpClient: OkHttpClient? = null

    // In test mode a "Test"-prefixed key takes precedence over the plain key
    @JvmStatic
    fun getDomain(domainKey: String): String? = impl.get()?.run {
        if (configs.testMode) {
            getLoadedDomain("Test$domainKey") ?: getLoadedDomain(domainKey)
        } else {
            getLoadedDomain(domainKey)
        }
    }

    /**
     * Reads impl again instead of using the receiver from getDomain, so a swap of impl between the
     * two reads takes effect.
     */
    fun getLoadedDomain(domainKey: String): String? = impl.get()?.domains?.get(domainKey)

    @JvmStatic
    fun hasDomains() = impl.get()?.run { domains.isNotEmpty() }
        ?: false

    @JvmField
    val defaultOkHttpClient = lazy {
        val rootClientBuilder = OkHttpClient.Builder()
        // The interceptor is fetched reflectively through its object INSTANCE field; if the class
        // is absent or the cast fails, the client is built without it.
        runCatching {
            Class.forName("com.galleza.common.apm.apmsla.SlaInterceptor").getField("INSTANCE").get(null) as Interceptor
        }.getOrNull()?.let {
            rootClientBuilder.addInterceptor(it)
        }
        rootClientBuilder.build()
    }
    @JvmField
    val rootUpdateListeners = lazy {
        RootUpdateListener()
    }
}
