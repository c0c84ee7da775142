/*
 * Tests the monitors that watch the main thread and activities under Robolectric.
 * MainThreadMsgDetector turns Looper log lines into observer calls and puts itself back as the
 * printer when the queue goes idle. Slow messages feed the ANR plugin's block history, and
 * AnrReportTask uploads that history before posting an ANR report. Activity lifecycle events and
 * the first resume feed AppLifecycleManager and the startup report. The plugin tests boot through
 * ApmTestApp against a MockWebServer and read the request bodies it records.
 */
package com.galleza.common.apm.apmcore

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.util.Printer
import apm.anr.AnrPlugin
import app.monitor.core.ActivityLifecycleCallback
import app.monitor.core.LogInitializer
import app.monitor.core.PrinterLogType
import com.galleza.common.apm.apmcore.baseplugins.anr.AnrManager
import com.galleza.common.apm.apmcore.baseplugins.anr.MessageQueueMonitor
import com.galleza.common.apm.apmcore.baseplugins.startup.StartupPlugin
import com.galleza.common.apm.apmcore.managers.ActivityLifecycle
import com.galleza.common.apm.apmcore.managers.ActivityLifecycle.*
import com.galleza.common.apm.apmcore.managers.ApmLogPrinterManager
import com.galleza.common.apm.apmcore.managers.AppLifecycleManager
import com.galleza.common.apm.apmcore.managers.MainThreadMsgDetector
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApmMonitorsTest {
    private val server = MockWebServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.start()
        ApmTestApp.answer(server)
    }

    @After
    fun tearDown() {
        ApmTestApp.reset()
        server.shutdown()
    }

    /**
     * Returns the body text of the next request, waiting up to 5 seconds for it.
     */
    private fun take() = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()

    @Test
    fun looperLinesReachTheObserversAndIdleReinstallsTheDetector() {
        val lines = mutableListOf<String>()
        val observer = object : MainThreadMsgDetector.MessageObserver {
            // Finish lines arrive in onMessage and dispatch lines in onDispatchMessage. Each is
            // recorded by phase, not by text.
            override fun onMessage(message: String) { lines += "end" }
            override fun onDispatchMessage(message: String) { lines += "start" }
        }
        // The detector is a process-wide object, so the observer is removed again before the
        // assertions.
        MainThreadMsgDetector.msgObservers += observer
        MainThreadMsgDetector.println(">>>>> Dispatching to Handler (android.os.Handler) {1} null: 0")
        MainThreadMsgDetector.println("<<<<< Finished to Handler (android.os.Handler) {1} null")
        MainThreadMsgDetector.msgObservers -= observer
        assertEquals(listOf("start", "end"), lines)

        val other = Printer { }
        Looper.getMainLooper().setMessageLogging(other)
        // An idle queue puts the detector back as the main looper's printer and keeps the printer
        // it replaced as the origin printer.
        MainThreadMsgDetector.queueIdle()
        assertSame(MainThreadMsgDetector, MainThreadMsgDetector.findOriginPrinter(Looper.getMainLooper()))
        assertSame(other, MainThreadMsgDetector.originMainHandlerPrinter.value.get())
    }

    @Test
    fun slowMainThreadMessagesGoIntoTheAnrReport() {
        // Only the ANR plugin is started. Its init creates the trace file checked below.
        ApmTestApp.start(app, ApmTestApp.client(server), mapOf(AnrPlugin::class.java to AnrPlugin()))
        ApmTestApp.businessDomain("api.example.com")
        assertTrue(File(app.filesDir, "anrDir/anrTraceFile.txt").exists())
        repeat(2) {
            // Each round writes a dispatch line and its finish line, with at least 600 ms of real
            // time and 400 ms of Robolectric time between them.
            MainThreadMsgDetector.println(">>>>> Dispatching to Handler (android.os.Handler) {1} null: 0")
            Thread.sleep(400)
            // The monitor takes the stack 300 ms into the message, on Robolectric's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            Thread.sleep(200)
            MainThreadMsgDetector.println("<<<<< Finished to Handler (android.os.Handler) {1} null")
        }
        // Both slow messages stay in the history the report reads
        assertTrue(MessageQueueMonitor.getBlockInfo().size >= 2)

        var reported = false
        // Runs the task on the test thread with the stacks of the recorded messages and a native
        // trace. Its completion callback is awaited below.
        AnrManager.AnrReportTask(MessageQueueMonitor.getBlockInfo().map { it.stackTraceList }, "native trace") { reported = true }.run()
        val env = take()
        // The env upload holds the main-thread stack section and the marker for messages over 300
        // ms.
        assertTrue(env, env.contains(""""anrLagInfo":{"javaAnrStack":"下面是当前主线程栈""") && env.contains("耗时超过300ms"))
        assertTrue(take().contains(""""reportType":"ANR""""))
        ApmTestApp.await { reported }
    }

    @Test
    fun activityLifecycleIsTrackedAndHandedToObservers() {
        val seen = mutableListOf<ActivityLifecycle>()
        val observer = ActivityLifecycleCallback { _, lifecycle -> seen += lifecycle }
        // No start() is called here, so the lifecycle manager is registered directly with the
        // application.
        AppLifecycleManager.activityLifecycleObservers += observer
        app.registerActivityLifecycleCallbacks(AppLifecycleManager)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(Activity::class.java.name, AppLifecycleManager.getTopActivityName())

        activity.pause().stop().destroy()
        AppLifecycleManager.activityLifecycleObservers -= observer
        // setup() drives created, started and resumed, and the explicit calls add the last three,
        // in this order.
        assertEquals(listOf(Created, Started, Resumed, Paused, Stopped, Destroyed), seen)
        // Once the only activity is destroyed, there is no top activity.
        assertEquals(null, AppLifecycleManager.getTopActivityName())
        assertTrue(AppLifecycleManager.activitiesTraceInfo.last().contains("[android.app.Activity] Destroyed; Jvm allocated"))
    }

    @Test
    fun firstNonLauncherResumeReportsTheStartupDuration() {
        val printed = mutableListOf<String>()
        // Added before start, so ApmLogPrinterManager.init in start calls this printer's init
        // first.
        ApmLogPrinterManager.addPrinter(object : LogInitializer {
            override fun printLog(logType: PrinterLogType, message: String, flag: Boolean) { printed += message }
            override fun init(application: Application) { printed += "init" }
        })
        ApmTestApp.start(app, ApmTestApp.client(server), mapOf(StartupPlugin::class.java to StartupPlugin(emptyList())))
        ApmTestApp.businessDomain("api.example.com")
        // Creating and resuming the first activity triggers the startup report.
        Robolectric.buildActivity(Activity::class.java).setup()

        val report = take()
        // The report names the resumed activity in both fields and then carries a duration.
        assertTrue(report, report.contains(""""reportType":"STARTUP","event_desc":"android.app.Activity","event_diagnosis":"android.app.Activity","duration":"""))
        // A registered printer gets the APM's init and its plugins' logs
        assertEquals("init", printed.first())
        // The startup plugin also logs its duration through the registered printer.
        assertTrue(printed.toString(), printed.any { it.startsWith("启动耗时") })
    }
}
