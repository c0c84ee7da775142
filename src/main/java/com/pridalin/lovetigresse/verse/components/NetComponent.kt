/*
 * Sets up the app's networking stack when the app is created and registers a tracker
 * configuration. The service-info manager is set up first. A base OkHttpClient is then built with
 * the shared IO dispatcher, caching DNS and a network-quality event listener, and handed to
 * DnsConfigFetcher, ClientHolder and IKNetworkManager. A second client derived from it adds an
 * atom-map header interceptor and is published only through the companion's okHttpClient.
 * TrackerConfigImpl reads its identifiers from the atom and user managers at call time, and its
 * HTTP client from ClientHolder.
 */
package com.pridalin.lovetigresse.verse.components

import android.app.Application
import app.analytics.ComponentLifecycle
import app.analytics.SharedNoOpCallback
import app.analytics.SharedNoOpListener
import app.common.executor.ThreadPools
import app.dns.CachingDns
import app.dns.DnsConfig
import app.dns.DnsConfigFetcher
import app.dns.DnsOptimizer
import dns.root.DnsInstance
import app.net.HeaderInterceptor
import app.network.http.ClientHolder
import network.quality.events.NetworkQualityListener
import app.serviceinfo.ServiceInfoManager
import app.web.ServiceUtils
import com.galleza.common.brilador.BrilaDor
import com.wellara.core.network.IKNetworkManager
import com.quavatro.iknetevaluator.IkNetQualityEvaluator
import com.quavatro.ingkee.atom.AtomManager
import com.quavatro.ingkee.tracker.TrackerConfig
import com.quavatro.ingkee.tracker.Trackers
import com.pridalin.lovetigresse.common.UserManager
import com.pridalin.lovetigresse.verse.manager.KsAtomManager
import app.dns.IpFlags
import androidx.lifecycle.MutableLiveData
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.net.Proxy
import java.util.concurrent.TimeUnit

//备注:网络初始化 请勿改动顺序
class NetComponent : ComponentLifecycle() {

    override fun onAppCreate(application: Application) {
        super.onAppCreate(application)

        // This runs first because getUploadUrl in TrackerConfigImpl later asks this manager for
        // the log-upload URL.
        ServiceInfoManager.getInstance().run {
            initialize(application, API_HOST, null)
            setDebug(false)
        }

        val optimizer = DnsOptimizer.INSTANCE
        //设置ip选优回调
        optimizer.setListener(SharedNoOpListener.INSTANCE)


        // The client is never reassigned. The dispatcher runs calls on the shared IO thread pool.
        // Timeouts are 10 s to connect and 20 s for reads and writes. NO_PROXY makes the client
        // ignore any system proxy.
        var client = OkHttpClient.Builder()
            .dispatcher(Dispatcher(ThreadPools.IO_THREAD_POOL.get()))
            .connectTimeout(10_000, TimeUnit.MILLISECONDS)
            .readTimeout(20_000, TimeUnit.MILLISECONDS)
            .writeTimeout(20_000, TimeUnit.MILLISECONDS)
            .proxy(Proxy.NO_PROXY)
            .also {
                // The evaluator is initialised and the listener is given its DNS instance before
                // the listener factory is attached to the builder.
                IkNetQualityEvaluator.getInstance().init(application)
                NetworkQualityListener.dnsOptimizer = DnsInstance.INSTANCE
                it.dns(CachingDns())
                it.eventListenerFactory(NetworkQualityListener.FACTORY)
            }
            .build()
            .also {
                // DnsConfigFetcher gets the base client, without the header interceptor added
                // below.
                DnsConfigFetcher.init(it, SharedNoOpCallback.INSTANCE, application)
            }


        /**
         * 开启 ip选优
         */
        DnsConfig.DEFAULT.enable()

        //Track配置追踪相关信息
        optimizer.tracker = dns.track.PingResultStore()


        // newBuilder keeps the base client's dispatcher, connection pool and settings. Each time
        // the interceptor calls the lambda, it builds a new mutable copy of the atom map, so later
        // changes to that map are picked up. Only this client carries those headers.
        okHttpClient = client.newBuilder()
            .addInterceptor(HeaderInterceptor {
                mutableMapOf<String, Any>().apply {
                    putAll(KsAtomManager.getInstance().getAtomMap())
                }
            })
            .build()


        // The client and the context are written under one lock, so a reader that takes the same
        // lock sees both set together.
        synchronized(ClientHolder.lock) {
            ClientHolder.client = client
            ClientHolder.context = application
        }

        // IKNetworkManager also gets the base client, without the header interceptor.
        IKNetworkManager.getInstance().init(client)

        Trackers.getInstance()
            .init(application, TrackerConfigImpl())
        // Tracking is enabled only if BrilaDor has domains at this point. It is not
        // re-checked here.
        Trackers.getInstance().setEnable(BrilaDor.hasDomains())

    }

    /**
     * Every getter reads its value at the moment it is called, so the values follow the current
     * state of the managers rather than the state at registration.
     */
    class TrackerConfigImpl : TrackerConfig {
        override fun getCC() = "TG000051275"

        override fun getLc() = "3af1df886e76824a"

        override fun getCv() = KsAtomManager.getInstance().getCv()

        override fun getOaid() = KsAtomManager.getInstance().getOaid()

        override fun getSmid() = KsAtomManager.getInstance().getSmid()

        /**
         * The device value is the evid passed through ServiceUtils.reverseAndEncode.
         */
        override fun getDevi() =
            ServiceUtils.reverseAndEncode(KsAtomManager.getInstance().getEvid())

        override fun getLogId() = AtomManager.instance.model.logid

        /**
         * Returns the base client stored during onAppCreate, so tracker uploads carry no atom-map
         * headers.
         */
        override fun getOkHttpClient(): OkHttpClient {
            return ClientHolder.getClient()
        }

        override fun getBiz() = "kisses"

        override fun getRetryInterval() = 20

        /**
         * 1024 * 1024 * 4 = 4,194,304 bytes, widened to Long.
         */
        override fun getExceptedSingleFileSize() = (1024 * 1024 * 4).toLong()

        override fun getSourceInfo() = AtomManager.instance.model.sourceInfo

        override fun getExtras(): HashMap<String, String>? = null

        override fun getUid() = UserManager.getUserInfo().uid.toString()

        override fun getNdid() = AtomManager.instance.model.ndid
        override fun getUploadUrl(): String {
            return ServiceInfoManager.getInstance().getUrl("CLIENT_LOG_UPLOAD")
        }

        override fun isDebuggable() = false

        override fun getMdPath() = ""
    }

    companion object {
        // The system property points the service-info host elsewhere, e.g. at a local server.
        private val API_HOST = System.getProperty("app.api.host", "https://api.service.example")

        //okHTTPClient全局
        @JvmField
        var okHttpClient: OkHttpClient? = null
        val extraInfo = MutableLiveData<Map<String, String>>()

        /**
         * After a domain refresh: fetches the httpdns config, once IP optimisation is enabled.
         */
        fun tryStartRefreshConfig() {
            // Does nothing while the flag is zero or negative.
            if (IpFlags.enabled > 0) DnsConfigFetcher.INSTANCE.fetchConfig()
        }
    }


}
