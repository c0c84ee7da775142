/*
 * Tests the APM helpers one at a time under Robolectric: host derivation, plugin state
 * transitions, network subtype mapping, the per-type simple cache and its memory flusher, request
 * building in sendRequest, config parsing, time and stack formatting, and scheduled tasks on the
 * worker looper. Tests that need a database or an HTTP client boot the core through
 * ApmTestApp.start. tearDown resets the shared state after every test.
 */
package com.galleza.common.apm.apmcore

import android.app.Application
import android.os.Looper
import apm.cache.CacheFlusher
import apm.cache.database.ApmDatabase
import app.apm.util.buildStackTraceReport
import app.apm.util.tryStart
import app.apm.util.tryStop
import com.galleza.common.apm.apmcore.base.ScheduleHandlerTask
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDao
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheQueryByType
import com.galleza.common.apm.apmcore.base.database.tables.SimpleCache
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager
import com.galleza.common.apm.apmcore.managers.DomainManager
import com.galleza.common.apm.apmcore.managers.NetworkStateManager
import com.galleza.common.apm.apmcore.managers.NetworkStateManager.NetworkType
import com.galleza.common.apm.apmcore.model.reportnetwork.ConfigResponse
import com.galleza.common.apm.apmcore.utils.getDefaultMoshi
import com.galleza.common.apm.apmcore.utils.sendRequest
import com.galleza.common.apm.apmcore.utils.toEpochSeconds
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.IOException
import java.time.Duration
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApmHelpersTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = ApmTestApp.reset()

    @Test
    fun apmHostsFollowTheBusinessDomainAndTheEnvironment() {
        DomainManager.testEnvRef.set(false)
        DomainManager.businessDomain.set("api.example.com")
        DomainManager.updateHosts()
        assertEquals("https://apm.example.com", DomainManager.reportHost.get())
        assertEquals("http://apm-upload.example.com", DomainManager.fileUploadHost.get())
        DomainManager.testEnvRef.set(true)
        DomainManager.updateHosts()
        assertEquals("http://test.apm.example", DomainManager.reportHost.get())
    }

    @Test
    fun pluginsStartOnceApmIsInitialisedAndHearForegroundOnlyWhileStarted() {
        val calls = mutableListOf<String>()
        // Records each callback it receives, so the final list shows both which callbacks ran and
        // their order.
        val plugin = object : BasePlugin() {
            override fun init(application: Application) { calls += "init" }
            override fun onStart() { calls += "start" }
            override fun onStop() { calls += "stop" }
            override fun onForeground() { calls += "foreground" }
        }
        // Before the APM is initialised, start() on a Stopped plugin returns false and records
        // nothing.
        plugin.state.set(BasePlugin.PluginState.Stopped)
        assertFalse(plugin.start())
        // Moved back to NotInit so that ApmTestApp.start's compareAndSet from NotInit to Inited
        // runs init.
        plugin.state.set(BasePlugin.PluginState.NotInit)
        ApmTestApp.start(app, OkHttpClient(), mapOf(plugin.javaClass to plugin))
        AppLifecycleManager.onApplicationForeground()
        // stop() returns true only when it actually stops the plugin. The second call returns
        // false and adds no "stop".
        assertTrue(plugin.stop())
        assertFalse(plugin.stop())
        // After the stop, this foreground event is not delivered, so "foreground" appears only
        // once.
        AppLifecycleManager.onApplicationForeground()
        assertEquals(listOf("init", "start", "foreground", "stop"), calls)
    }

    @Test
    fun mobileSubtypesMapToTheirGeneration() {
        // Subtype 1 maps to 2G, 3 to 3G, 13 to 4G and 20 to 5G. Both 0 and null count as no
        // internet.
        val types = listOf(1, 3, 13, 20, 0, null).map { NetworkStateManager.INSTANCE.toNetworkType(it) }
        assertEquals(listOf(NetworkType.SecondGen, NetworkType.ThirdGen, NetworkType.FourthGen, NetworkType.FifthGen, NetworkType.NoInternet, NetworkType.NoInternet), types)
    }

    @Test
    fun simpleCacheKeepsTheNewestRowsOfEachTypeAndTheFlusherWritesMemoryToIt() {
        ApmTestApp.start(app, OkHttpClient())
        val dao = SimpleCacheDao()
        // Inserting five SLA rows with a limit of 3 keeps only the newest three, c3 to c5. The LAG
        // row does not count toward the SLA limit.
        dao.insert((1L..5L).map { SimpleCache(null, it, "SLA", "c$it") }, 3)
        dao.insert(listOf(SimpleCache(null, 9, "LAG", "x")))
        assertEquals(3, dao.queryCacheSize("SLA"))
        assertEquals(listOf("c3", "c4", "c5"), SimpleCacheQueryByType("SLA", null)(ApmDatabase.getDatabase()!!).map { it.content })

        dao.cleanByCacheType("SLA")
        // Once a type is emptied, queryCacheSize reports -1 rather than 0.
        assertEquals(-1, dao.queryCacheSize("SLA"))
        val flusher = CacheFlusher("SLA", 10, 20, 2, 0)
        flusher.memoryCache[1L] = "a"
        flusher.memoryCache[2L] = "b"
        // flush writes both memory entries to the cache, returns them, and empties the memory map.
        assertEquals(2, flusher.flush().size)
        assertEquals(2, dao.queryCacheSize("SLA"))
        assertEquals(0, flusher.memoryCache.size)
    }

    @Test
    fun sendRequestCarriesPathQueryHeadersAndBodyOnTheAppClient() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("ok"))
        ApmTestApp.start(app, ApmTestApp.client(server))
        // The arguments are path, method, host, headers, query and body. The interceptor then
        // moves the host to the local server.
        val response = sendRequest("/api/sla/report", "POST", "https://apm.example.com", mapOf("X-Id" to listOf("7")), mapOf("k" to "v"), "body".toRequestBody())
        assertEquals("ok", response.body!!.string())
        val request = server.takeRequest()
        // The doubled slash shows that sendRequest puts its own slash between host and path. The
        // dispatcher in ApmTestApp matches on this form.
        assertEquals("//api/sla/report?k=v", request.path)
        assertEquals("7", request.getHeader("X-Id"))
        assertEquals("body", request.body.readUtf8())
        // A host without a scheme fails with an IOException instead of an unchecked exception.
        assertTrue(runCatching { sendRequest("/x", "GET", "no-scheme", null, null, null) }.exceptionOrNull() is IOException)
        server.shutdown()
    }

    @Test
    fun wireModelsTimeAndStackHelpers() {
        // Parses the data object of CONFIG, the same slice that ApmCoreTest stores as the cached
        // config.
        val config = getDefaultMoshi().adapter(ConfigResponse::class.java).fromJson(ApmTestApp.CONFIG.substringAfter(""""data":""").dropLast(1))!!
        assertEquals(1, config.apm!!.isOpen)
        assertEquals(60, config.apm!!.allowedReportTypes[0].period)
        // For example, 12345678 ms is 12345.678 s, and the fraction is dropped.
        assertEquals(12345L, toEpochSeconds(Date(12345678)))
        // A main-thread stack alone, with no slow messages, still makes an ANR report.
        assertTrue(buildStackTraceReport(listOf(StackTraceElement("C", "m", "F", 1)), emptyList()).contains("C.m(F:1)"))
    }

    @Test
    fun scheduledTaskRepeatsOnTheWorkerLooperUntilStopped() {
        val runs = AtomicInteger()
        val task = ScheduleHandlerTask(delayMillis = 1000, intervalMillis = 0, task = { runs.incrementAndGet() })
        tryStart(task)
        // The first run comes without moving any clock.
        ApmTestApp.await { runs.get() == 1 }
        // Idling the main looper moves Robolectric's shared clock by 1000 ms, which lets the
        // worker looper's delayed run fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        ApmTestApp.await { runs.get() == 2 }
        tryStop(task)
        // After tryStop, 3000 ms of clock and 100 ms of real time pass with no further run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        Thread.sleep(100)
        assertEquals(2, runs.get())
    }
}
