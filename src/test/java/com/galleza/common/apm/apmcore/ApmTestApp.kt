/*
 * Boots the APM core the way the app does at startup, but against a local MockWebServer, and wipes
 * its process-wide state between Robolectric tests. start installs init data, the database helper,
 * the main-looper detector, the log printers, preferences, hosts and lifecycle callbacks, then
 * inits and starts the plugins and saves an INIT row. The tests then call businessDomain to set
 * the hosts and the config gate. answer sets what the server returns for each path, and await
 * polls for background results.
 */
package com.galleza.common.apm.apmcore

import android.app.Application
import android.os.SystemClock
import apm.anr.AnrPlugin
import apm.cache.database.ApmDatabase
import apm.core.config.AppDataAccessor
import app.apm.util.getAppVersionName
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.baseplugins.crash.CrashPlugin
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager
import com.galleza.common.apm.apmcore.managers.DomainManager
import com.galleza.common.apm.apmcore.managers.MainThreadMsgDetector
import com.galleza.common.apm.apmcore.managers.NetworkStateManager
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData
import com.galleza.common.apm.apmcore.utils.formatDateTime
import com.galleza.common.apm.apmcore.utils.getMainLooper
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** Starts the APM core with the data and calls of ApmInitializer.onAppCreate, against a local server. */
object ApmTestApp {
    /**
     * Supplies user id 42, with no extra params and no device id.
     */
    val accessor = object : AppDataAccessor {
        override fun getExtraParams(): Map<String, String>? = null
        override fun getUserId(): Long = 42L
        override fun getDeviceId(): String? = null
    }

    /** The app's client with its requests sent to the local server, whatever host the APM names. */
    fun client(server: MockWebServer): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()

    fun start(
        app: Application, client: OkHttpClient,
        plugins: Map<Class<out BasePlugin>, BasePlugin> = mapOf(CrashPlugin::class.java to CrashPlugin(), AnrPlugin::class.java to AnrPlugin()),
    ) {
        // Clears leftovers first. Otherwise the compareAndSet below would find init data already
        // set and fail.
        reset()
        val now = System.currentTimeMillis()
        val initData = IKApm.InitData(app, client, "kisses", getAppVersionName(app), false, accessor, now, formatDateTime(now), SystemClock.uptimeMillis(), null)
        // check throws if init data was already present, so a double start fails loudly.
        check(IKApm.state.initDataRef.compareAndSet(null, initData))
        // With this helper the database file is IKApmRelease.db, as ApmCoreTest asserts.
        ApmDatabase.helper = ApmDatabase.ApmDbHelper(app, false)
        // The looper's current printer is saved before the detector replaces it, so that printer
        // stays reachable.
        MainThreadMsgDetector.originMainHandlerPrinter.value.set(MainThreadMsgDetector.findOriginPrinter(getMainLooper()))
        getMainLooper().setMessageLogging(MainThreadMsgDetector)
        // As an idle handler, the detector puts itself back as printer whenever the queue goes
        // idle.
        getMainLooper().queue.addIdleHandler(MainThreadMsgDetector)
        ApmLogPrinterManager.init(app)
        // The config cache key apm_config lives in these preferences.
        IKApm.sharedPreferences = app.getSharedPreferences("APM_RELEASE", 0)
        DomainManager.testEnvRef.set(false)
        // The hosts stay unset until businessDomain supplies a domain.
        DomainManager.updateHosts()
        NetworkStateManager.networkType.set(NetworkStateManager.NetworkType.NoInternet)
        app.registerActivityLifecycleCallbacks(AppLifecycleManager)
        IKApm.plugins.putAll(plugins)
        IKApm.plugins.values.forEach {
            // Only plugins still in NotInit are moved to Inited and get init, so a plugin is never
            // initialised twice.
            if (it.state.compareAndSet(BasePlugin.PluginState.NotInit, BasePlugin.PluginState.Inited)) it.init(app)
        }
        IKApm.startPlugins(true)
        // INIT is only saved, not sent, so it is the first cached row in every test.
        CommonAbnormalManager.handleAbnormal(ApmReportData("INIT"), null, CommonAbnormalManager.AbnormalDealStrategy.OnlySave)
    }

    /** The APM keeps process-wide state, which outlives each Robolectric test. */
    fun reset() {
        // Plugins are stopped before the map is cleared, so the running ones get onStop and the
        // crash plugin gives up the default handler.
        IKApm.plugins.values.forEach { it.stop() }
        IKApm.plugins.clear()
        IKApm.state.run {
            initDataRef.set(null); businessHost.set(null); apmRunningState.set(false)
            hasInvokeLogin.set(false); hasRequestConfig.set(false)
        }
        // Closing and dropping the helper and database makes the next start open them again.
        ApmDatabase.helper?.close()
        ApmDatabase.helper = null
        ApmDatabase.database = null
        DomainManager.run { testEnvRef.set(null); businessDomain.set(null); reportHost.set(null); fileUploadHost.set(null) }
        AppLifecycleManager.activities.clear()
    }

    /**
     * The config is open and allows only CRASH, with period 60 and quantity 5.
     */
    const val CONFIG = """{"dm_error":0,"error_msg":"","data":{"apm":{"is_open_switch":1,"allowed_report_types":[{"type":"CRASH","period":60,"quantity":5}]}}}"""
    /**
     * dm_error 0 marks success. ApmCoreTest shows that 499 drops a report.
     */
    const val OK = """{"dm_error":0,"error_msg":""}"""

    /** The config, report and upload servers: each path gets its answer, reports get [report]. */
    fun answer(server: MockWebServer, config: String = CONFIG, report: MockResponse = MockResponse().setBody(OK)) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                // Config is matched by path end and uploads by the "//upload/media" prefix. Every
                // other path, reports included, gets [report].
                request.path!!.endsWith("/api/cfg/config") -> MockResponse().setBody(config)
                request.path!!.startsWith("//upload/media") -> MockResponse().setBody("""{"dm_error":0,"error_msg":"","url":"http://files/env.txt"}""")
                else -> report
            }
        }
    }

    /** Waits for a condition that background work makes true. */
    fun await(condition: () -> Boolean) {
        // Polls every 20 ms until the condition holds, and fails with "timed out" after 5 seconds.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Business domain as AnalyticsBridge hands it on: to the hosts and to IKApm's config gate. */
    fun businessDomain(host: String) {
        DomainManager.businessDomain.set(host)
        DomainManager.updateHosts()
        // Set last, after the hosts exist. This is the gate that lets a config fetch run.
        IKApm.state.businessHost.set(host)
    }
}
