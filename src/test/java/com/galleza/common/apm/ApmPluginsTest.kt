/*
 * Integration tests for the APM plugins, each run through ApmTestApp against one MockWebServer
 * that answers the config request and records uploads. start registers a single plugin and serves
 * a config whose allowed report types and extra sections switch that plugin on. fetchConfig then
 * sets the login flag and requests that config. Tests wait with await for state changed on
 * background threads, and advance the main looper with Robolectric to fire scheduled work.
 * tearDown resets ApmTestApp before the server shuts down, so static APM state does not carry into
 * the next test.
 */
package com.galleza.common.apm

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import apm.anr.AnrPlugin
import apm.anr.AnrTraceTask
import app.diagnosis.DiagnosisPlugin
import app.lag.LagPlugin
import app.sla.SlaPlugin
import com.galleza.common.apm.apmcore.ApmTestApp
import com.galleza.common.apm.apmcore.ApmTestApp.await
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.base.database.dao.SimpleCacheDao
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin
import com.galleza.common.apm.apmcore.baseplugins.anr.AnrManager
import com.galleza.common.apm.apmcore.baseplugins.crash.CrashPlugin
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager
import com.galleza.common.apm.apmcore.managers.MainThreadMsgDetector
import com.galleza.common.apm.apmlag.LagDetector
import com.galleza.common.apm.apmsla.SlaInterceptor
import com.galleza.common.apm.apmsla.SlaRecorder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The SLA, lag, diagnosis, ANR and crash-cleanup plugins, registered and configured as ApmInitializer and the login do. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApmPluginsTest {
    private val server = MockWebServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = server.start()

    @After
    fun tearDown() {
        ApmTestApp.reset()
        server.shutdown()
    }

    /** Starts the APM with [plugin]; the config server allows [types] and adds [sections]. */
    private fun start(plugin: BasePlugin, types: String = "", sections: String = "") {
        // The types and sections are spliced raw into the JSON, so types must be a list of JSON
        // objects and sections must begin with a comma.
        ApmTestApp.answer(server, config = """{"dm_error":0,"error_msg":"","data":{"apm":{"is_open_switch":1,"allowed_report_types":[$types]}$sections}}""")
        ApmTestApp.start(app, ApmTestApp.client(server), mapOf(plugin.javaClass to plugin))
        ApmTestApp.businessDomain("api.example.com")
    }

    private fun fetchConfig() {
        IKApm.state.hasInvokeLogin.set(true)
        IKApm.requestConfigAndCheckState(false)
    }

    /** The requests the server gets until [count] of them went to [path]. */
    private fun requestsUntil(path: String, count: Int): List<RecordedRequest> = mutableListOf<RecordedRequest>().apply {
        // Each takeRequest waits up to 10 s, and the !! fails the test on a timeout. Requests to
        // other paths, such as the config call, are kept in the list too.
        while (count { it.path!!.endsWith(path) } < count) add(server.takeRequest(10, TimeUnit.SECONDS)!!)
    }

    @Test
    fun whitelistedCallsAreCachedAndReportedOnTheSchedule() {
        // Clears the path whitelist so only the config fetched below can set it.
        SlaInterceptor.allowedPaths.set(null)
        start(SlaPlugin(), sections = ""","sla":{"path_cfg":[{"path":"api/a/"}],"master_switch":1}""")
        // App traffic through the interceptor; each call takes 20 ms on the device clock.
        val client = OkHttpClient.Builder().addInterceptor(SlaInterceptor).addInterceptor { SystemClock.sleep(20); it.proceed(it.request()) }.build()
        fun call(path: String) = client.newCall(Request.Builder().url(server.url(path)).build()).execute().close()
        val cached = { SimpleCacheDao().queryCacheSize("APM_SLA_RECORDER") }
        call("/api/a")
        call("/api/b")
        // Before any config, the calls only queue in pendingQueue and nothing is cached.
        await { SlaRecorder.pendingQueue.size == 2 }
        fetchConfig()
        await { cached() == 1 } // of the calls before the config, the whitelisted one
        call("/api/a")
        call("/api/b")
        // The engine's reportSlaInfo command, a failed call.
        SlaInterceptor.submit(callPath = "/api/a", cost = 30, failed = true, message = "timeout", httpCode = null, traceId = "t1", dmCode = null)
        // Cached now: the /api/a call from before the config, the second /api/a call and the
        // submitted failure. Neither /api/b call is cached.
        await { cached() == 3 }

        // Advancing the main looper clock by 60 s fires the scheduled upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        val report = requestsUntil("/api/sla/report", 1).last().body.readUtf8()
        // All three /api/a records reach one report, and the failure is marked as a socket error
        // with its message.
        assertEquals(3, Regex(""""callPath":"/api/a"""").findAll(report).count())
        assertTrue(report, report.contains(""""type":"busi"""") && report.contains(""""type":"socket","errorMsg":"timeout""""))
        // The cache size reads -1 once the reported rows are gone.
        await { cached() == -1 }
    }

    @Test
    fun repeatedLongMainThreadMessagesAreSavedAsALagReport() {
        // Quantity 2 within a period of 60000 ms: two long main-thread messages inside that window
        // are expected to produce one report.
        start(LagPlugin(), """{"type":"LAG","period":60000,"quantity":2}""")
        fetchConfig()
        // Waits until the config has set the limit to 2 and no earlier row is stored, so the row
        // asserted later comes from this test.
        await { LagDetector.limitLagTimesInDuration.get() == 2 && CommonAbnormalManager.dao.getReportData(10).isEmpty() }
        repeat(2) {
            // Each round feeds a dispatch-start line, as the main looper logs it, then advances
            // the main looper 2 s, so the message looks long-running.
            MainThreadMsgDetector.println(">>>>> Dispatching to Handler (android.os.Handler) {1} null: 0")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        }

        await { CommonAbnormalManager.dao.getReportData(10).isNotEmpty() }
        val row = CommonAbnormalManager.dao.getReportData(10).single()
        assertEquals("LAG", row.type)
        assertTrue(row.extraFileData!!.contains(""""anrLagInfo":{"javaAnrStack":"""))
    }

    @Test
    fun configuredDiagnosesRunAndAreReported() {
        // Zero delay, schedule and times: each diagnosis is expected to run once, right away.
        val task = """"diagnosisId":"d1","tp":"net","delay":0,"endTime":0,"schedule":0,"startTime":0"""
        start(DiagnosisPlugin(), sections = ""","diagnosis":{
            "ping":[{"data":{"host":"127.0.0.1","times":1},$task}],
            "http":[{"data":{"body":"","headers":{"X-Probe":"1"},"method":"GET","url":"${server.url("/probe")}"},$task}],
            "trace":[{"data":{"host":"127.0.0.1","maxTtl":5,"port":80,"proto":"icmp","verbose":0,"waittime":1},$task}]}""")
        fetchConfig()

        // Three reports, one each for the ping, http and trace tasks, plus the probe request the
        // http diagnosis sends with its configured header.
        val requests = requestsUntil("/api/diagnosis/report", 3)
        assertEquals("1", requests.single { it.path == "/probe" }.getHeader("X-Probe"))
        val reports = requests.filter { it.path!!.endsWith("/api/diagnosis/report") }.map { it.body.readUtf8() }
            .associateBy { Regex(""""act":"(\w+)"""").find(it)!!.groupValues[1] }
        assertEquals(setOf("Ping", "Http", "TraceRoute"), reports.keys)
        assertTrue(reports.getValue("Http").contains("totalTime"))
        // Tracing the loopback host finds it as hop 1.
        assertTrue(reports.getValue("TraceRoute"), reports.getValue("TraceRoute").contains("""1  127.0.0.1"""))
    }

    @Test
    fun periodicDiagnosesWithoutAnEndTimeRun() {
        // schedule 600 with endTime 0 makes the tasks periodic with no end, and each must still
        // produce a first report.
        val task = """"diagnosisId":"d2","tp":"net","delay":0,"endTime":0,"schedule":600,"startTime":0"""
        start(DiagnosisPlugin(), sections = ""","diagnosis":{
            "ping":[{"data":{"host":"127.0.0.1","times":1},$task}],
            "http":[{"data":{"body":"","headers":{},"method":"GET","url":"${server.url("/probe")}"},$task}],
            "trace":[{"data":{"host":"127.0.0.1","maxTtl":5,"port":80,"proto":"icmp","verbose":0,"waittime":1},$task}]}""")
        fetchConfig()

        val acts = requestsUntil("/api/diagnosis/report", 3).filter { it.path!!.endsWith("/api/diagnosis/report") }
            .map { Regex(""""act":"(\w+)"""").find(it.body.readUtf8())!!.groupValues[1] }
        assertEquals(setOf("Ping", "Http", "TraceRoute"), acts.toSet())
    }

    @Test
    fun anrPluginStartsFromTheConfigAndReportsTheTraces() {
        val plugin = AnrPlugin()
        start(plugin, """{"type":"ANR","period":60,"quantity":5}""")
        // Stopped before the config, so the wait below shows that the config, not start, gets the
        // manager running again.
        plugin.stop()
        assertFalse(AnrManager.isRunning)
        fetchConfig()
        await { AnrManager.isRunning }

        var reported = false
        // Runs the report task directly with no thread stacks and a fixed native trace, and the
        // callback records that the task called back.
        AnrTraceTask(AnrManager.AnrReportTask(emptyList(), "native trace") { reported = true }).run()
        // The trace text goes up as a stack file through the media upload endpoint.
        val env = requestsUntil("/upload/media?sufix=txt&path=stack", 1).last().body.readUtf8()
        assertTrue(env, env.contains(""""anrLagInfo":{"javaAnrStack":"下面是当前主线程栈""") && env.contains(""""nativeAnrTrace":"native trace""""))
        assertTrue(reported)
    }

    @Test
    fun crashPluginInitEmptiesTheNativeCrashTempDir() {
        // The native-crash temp dir is under the app's external files dir.
        val dir = app.getExternalFilesDir("inke_crash_native_temp")!!
        File(dir, "sub").mkdirs()
        File(dir, "old.dmp").writeText("x")
        File(dir, "sub/kept").writeText("y")
        start(CrashPlugin())

        // Init is expected to delete the top-level file but keep files inside subdirectories.
        await { !File(dir, "old.dmp").exists() }
        assertTrue(File(dir, "sub/kept").exists())
    }
}
