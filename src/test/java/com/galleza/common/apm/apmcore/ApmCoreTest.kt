/*
 * Exercises the APM core end to end under Robolectric. Each test boots it through ApmTestApp.start
 * against a MockWebServer whose dispatcher answers config, upload and report paths, then drives
 * logins, config fetches, abnormal reports, crash handlers or log calls. Results are checked
 * through the requests the server records, the rows in the report cache, plugin states and the
 * default uncaught-exception handler. Background work is awaited by polling. tearDown resets the
 * process-wide APM state and restores the handler that was in place when the test instance was
 * built.
 */
package com.galleza.common.apm.apmcore

import android.app.Application
import apm.anr.AnrPlugin
import apm.cache.database.ApmDatabase
import com.galleza.common.apm.apmcore.ApmTestApp.answer
import com.galleza.common.apm.apmcore.ApmTestApp.await
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin.PluginState
import com.galleza.common.apm.apmcore.baseplugins.crash.CrashPlugin
import com.galleza.common.apm.apmcore.baseplugins.crash.JavaCrashHandler
import com.galleza.common.apm.apmcore.baseplugins.crash.NativeCrashHandler
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager
import com.galleza.common.apm.apmcore.commonabnormal.CommonAbnormalManager.AbnormalDealStrategy
import com.galleza.common.apm.apmcore.model.env.AbnormalEnvExtraData
import com.galleza.common.apm.apmcore.model.env.EnvTraceInfo
import com.galleza.common.apm.apmcore.model.reportnetwork.ApmReportData
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApmCoreTest {
    /**
     * One server per test instance. It is started in setUp and shut down in tearDown, so requests
     * from one test never reach another test's server.
     */
    private val server = MockWebServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the instance is built, before start() installs JavaCrashHandler. tearDown puts
     * it back so later tests do not inherit the APM's handler.
     */
    private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * An env with empty fields. Passing it instead of null makes report paths first upload an env
     * file, as the ReportNow test shows.
     */
    private val env = AbnormalEnvExtraData(emptyMap(), null, emptyList(), EnvTraceInfo(emptyList(), "", "", false, ""), null)

    @Before
    fun setUp() {
        server.start()
        // Installs the default answers: CONFIG for config fetches, a fixed file URL for uploads,
        // and OK for everything else.
        answer(server)
    }

    @After
    fun tearDown() {
        // Reset runs before the handler is restored, so stopping the plugins cannot leave
        // JavaCrashHandler installed afterwards.
        ApmTestApp.reset()
        Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        server.shutdown()
    }

    /**
     * Reads up to 100 cached report rows. The assertions rely on them coming back in insertion
     * order, with INIT first.
     */
    private fun rows() = CommonAbnormalManager.dao.getReportData(100)

    /**
     * Waits up to 5 seconds for the next request. The !! turns a timeout, which returns null, into
     * a test failure.
     */
    private fun take(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /**
     * Setting the business domain after start derives the APM hosts and sets IKApm's businessHost,
     * which the config fetch needs.
     */
    private fun start() {
        ApmTestApp.start(app, ApmTestApp.client(server))
        ApmTestApp.businessDomain("api.example.com")
    }

    @Test
    fun bootstrapStartsThePluginsAndSavesTheInitRecord() {
        start()

        // start saves INIT with the OnlySave strategy, so it is the only row and no request has
        // been sent.
        assertEquals(listOf("INIT"), rows().map { it.type })
        assertSame(JavaCrashHandler, Thread.getDefaultUncaughtExceptionHandler())
        assertEquals(PluginState.Started, IKApm.getPlugin(CrashPlugin::class.java)!!.state.get())
        assertEquals("IKApmRelease.db", ApmDatabase.getDatabase()!!.path.substringAfterLast('/'))
        assertEquals(IKApm.initData!!.startupTimestamp, IKApm.getStartupTimestamp())
    }

    @Test
    fun firstLoginFetchesTheConfigAndReportsLogin() {
        start()
        IKApm.onUserLogin(false)

        // The config fetch and the login report may arrive in either order, so they are keyed by
        // path. Paths start with "//" because sendRequest doubles the slash.
        val requests = listOf(take(), take()).associateBy { it.path }
        // "kisses" is the app name that ApmTestApp.start puts into InitData.
        assertTrue(requests.getValue("//api/cfg/config").body.readUtf8().contains(""""app_name":"kisses","sdk_version":"3.0.2-Beta06""""))
        assertTrue(requests.getValue("//api/apm/report").body.readUtf8().contains(""""reportType":"LOGIN""""))
        await { rows().isEmpty() } // with the config on, the cached INIT record is flushed
    }

    @Test
    fun configKeepsOnlyTheAllowedPluginsAndIsCached() {
        start()
        // Marking the login as already done lets requestConfigAndCheckState fetch the config
        // without an onUserLogin call.
        IKApm.state.hasInvokeLogin.set(true)
        IKApm.requestConfigAndCheckState(false)

        // CONFIG allows only the CRASH type, so the ANR plugin is stopped while the crash plugin
        // keeps running.
        await { IKApm.getPlugin(AnrPlugin::class.java)!!.state.get() == PluginState.Stopped }
        assertEquals(PluginState.Started, IKApm.getPlugin(CrashPlugin::class.java)!!.state.get())
        assertTrue(IKApm.sharedPreferences!!.getString("apm_config", "")!!.contains("CRASH"))
        await { rows().isEmpty() }
    }

    @Test
    fun switchedOffOrUnreachableConfigStopsThePlugins() {
        start()
        IKApm.state.hasInvokeLogin.set(true)
        // A switched-off config with no allowed types stops every plugin. The crash plugin's stop
        // removes JavaCrashHandler as the default handler.
        answer(server, config = """{"dm_error":0,"error_msg":"","data":{"apm":{"is_open_switch":0,"allowed_report_types":[]}}}""")
        IKApm.requestConfigAndCheckState(false)
        await { IKApm.getPlugin(CrashPlugin::class.java)!!.state.get() == PluginState.Stopped }
        assertNotSame(JavaCrashHandler, Thread.getDefaultUncaughtExceptionHandler())

        // A failed fetch falls back to the config that an earlier fetch cached.
        IKApm.sharedPreferences!!.edit().putString("apm_config", ApmTestApp.CONFIG.substringAfter(""""data":""").dropLast(1)).commit()
        answer(server, config = "not json")
        IKApm.requestConfigAndCheckState(true)
        await { IKApm.getPlugin(CrashPlugin::class.java)!!.state.get() == PluginState.Started }
        await { rows().isEmpty() }
    }

    @Test
    fun reportNowUploadsTheEnvFileThenPostsTheReport() {
        start()
        // ReportNow with an env sends two requests, the env-file upload followed by the report.
        CommonAbnormalManager.handleAbnormal(ApmReportData("CRASH", "title"), env, AbnormalDealStrategy.ReportNow)

        val upload = take()
        assertEquals("//upload/media?sufix=txt&path=stack", upload.path)
        assertTrue(upload.body.readUtf8().contains(""""trackInfo""""))
        // The report carries the URL that the upload answer returned, under the statck_file key.
        assertTrue(take().body.readUtf8().contains(""""statck_file":"http://files/env.txt""""))
        // A report that succeeds leaves no row. INIT remains because this test runs no config
        // fetch.
        assertEquals(listOf("INIT"), rows().map { it.type })
    }

    @Test
    fun failedReportsAreKeptForRetryUnlessTheServerSays499() {
        start()
        // With a 500 answer, both the LAG report (no env) and the CRASH report (with env) fail and
        // are kept as rows. The rows are read without await, so each handleAbnormal call here has
        // finished before it returns.
        answer(server, report = MockResponse().setResponseCode(500))
        CommonAbnormalManager.handleAbnormal(ApmReportData("LAG"), null, AbnormalDealStrategy.ReportNow)
        CommonAbnormalManager.handleAbnormal(ApmReportData("CRASH"), env, AbnormalDealStrategy.ReportNow)
        // A dm_error of 499 in the body makes the ANR report be dropped rather than cached.
        answer(server, report = MockResponse().setBody("""{"dm_error":499,"error_msg":"no"}"""))
        CommonAbnormalManager.handleAbnormal(ApmReportData("ANR"), null, AbnormalDealStrategy.ReportNow)

        val kept = rows()
        assertEquals(listOf("INIT", "LAG", "CRASH"), kept.map { it.type })
        // The upload succeeded even though the report failed, so the CRASH row keeps the file URL.
        assertEquals("http://files/env.txt", kept[2].extraFileUrl)
    }

    @Test
    fun cachedRowsAreFlushedAndDeleted() {
        start()
        CommonAbnormalManager.saveToDatabase(ApmReportData("CRASH"), env)
        // The upload goes through but the report fails: the row keeps the file's URL.
        answer(server, report = MockResponse().setResponseCode(500))
        CommonAbnormalManager.reportCachedData(rows())
        // INIT never had a file, so its URL is null. Only the CRASH row gained the URL.
        assertEquals(listOf(null, "http://files/env.txt"), rows().map { it.extraFileUrl })

        answer(server)
        CommonAbnormalManager.reportCachedData(rows())
        // Counting the requests: the first flush sends an INIT report, a CRASH upload and a CRASH
        // report, which is 3. The second flush sends the two reports but no new upload, because
        // the URL was kept. That makes 5 in total.
        assertEquals(5, server.requestCount)
        assertEquals(emptyList<Any>(), rows())
    }

    @Test
    fun javaCrashIsReportedOnceThenPassedToThePreviousHandler() {
        val passedOn = mutableListOf<Throwable>()
        // Installed before start, so JavaCrashHandler takes this recorder as the handler it passes
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
        start()
        val crash = RuntimeException("wrapper", IllegalStateException("root cause"))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertTrue(take().body.readUtf8().contains(""""javaCrashInfo""""))
        val report = take().body.readUtf8()
        // The event fields come from the innermost cause, not from the RuntimeException that wraps
        // it.
        assertTrue(report, report.contains(""""event_desc":"java.lang.IllegalStateException","event_diagnosis":"root cause""""))
        assertEquals(listOf<Throwable>(crash), passedOn)
        // The same throwable handled a second time is saved as a row marked SKIP_CRASH instead of
        // being reported again.
        JavaCrashHandler.uncaughtException(Thread.currentThread(), crash)
        assertEquals("SKIP_CRASH", rows().last().content.substringAfter(""""event_desc":"""").substringBefore('"'))
    }

    @Test
    fun nativeCrashCallbackBuildsTheCrashReport() {
        start()
        // crashCallback is private and static (invoked with a null receiver), so it is reached
        // through reflection. The second argument is the native trace text.
        NativeCrashHandler::class.java.getDeclaredMethod("crashCallback", String::class.java, String::class.java,
            Boolean::class.java, Boolean::class.java, String::class.java).apply { isAccessible = true }
            .invoke(null, null, "signal 11\nbacktrace:\n#00 pc 0001a2 /data/app/lib/arm64/libfoo.so (bar+8)", true, true, null)

        assertTrue(take().body.readUtf8().contains(""""nativeCrashInfo""""))
        // event_desc is built from the library file named in the first backtrace frame. The
        // diagnosis starts with the trace's first line.
        assertTrue(take().body.readUtf8().contains(""""event_desc":"native_crash_libfoo.so","event_diagnosis":"signal 11\n""""))
    }

    @Test
    fun apmLogsAreStoredForTheNextFlush() {
        start()
        IKApm.reportApmLogs("SQLITE", "disk full")
        IKApm.sendLogs("SLA", "late")

        // Both log calls store APM_LOGS rows in the background, hence the wait for INIT plus two
        // rows.
        await { rows().size == 3 }
        assertEquals(listOf("INIT", "APM_LOGS", "APM_LOGS"), rows().map { it.type })
        assertTrue(rows()[1].content.contains(""""event_desc":"SQLITE","event_diagnosis":"disk full""""))
    }
}
