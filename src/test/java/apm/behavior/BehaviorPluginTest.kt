/*
 * Runs the behaviour plugin under Robolectric against a MockWebServer. The tests check its timed
 * upload to the behavior report endpoint, that a failed upload keeps its events, and how server
 * config filters scenes and stops the plugin. Each test starts ApmTestApp with a fresh server and
 * resets it afterwards, so no state carries from one test to the next.
 */
package apm.behavior

import android.app.Activity
import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.galleza.common.apm.apmcore.ApmTestApp
import com.galleza.common.apm.apmcore.ApmTestApp.answer
import com.galleza.common.apm.apmcore.ApmTestApp.await
import com.galleza.common.apm.apmcore.IKApm
import com.galleza.common.apm.apmcore.base.plugin.BasePlugin.PluginState
import com.galleza.common.apm.apmcore.utils.getWorkerLooper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BehaviorPluginTest {
    private val server = MockWebServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val plugin = BehaviorPlugin(false, 1) // as ApmInitializer registers it when its settings enable it
    private val queue get() = plugin.eventsPool.value as EventQueue

    @Before
    fun setUp() {
        server.start()
        // Sets the server's default replies; tests that need a failing report or another config
        // call answer again with those overrides.
        answer(server)
        ApmTestApp.start(app, ApmTestApp.client(server), mapOf(BehaviorPlugin::class.java to plugin))
        ApmTestApp.businessDomain("api.example.com")
    }

    @After
    fun tearDown() {
        ApmTestApp.reset()
        server.shutdown()
    }

    /**
     * Waits up to five seconds for the next request, fails through !! if none arrives, checks that
     * it is the report POST, and returns its body.
     */
    private fun report(): String = server.takeRequest(5, TimeUnit.SECONDS)!!.run {
        assertEquals("POST //api/behavior/report", "$method $path")
        body.readUtf8()
    }

    @Test
    fun queuedEventsArePostedEverySixtySeconds() {
        Robolectric.buildActivity(Activity::class.java).setup()
        val session = queue.queue.first.sessionId
        // Advancing the worker looper by 60 seconds fires the periodic report without any real
        // waiting.
        shadowOf(getWorkerLooper()).idleFor(Duration.ofSeconds(60))

        val body = report()
        val start = IKApm.getStartupTimestamp()
        // The reported session id joins the APM startup timestamp and the event's own session id
        // with an underscore.
        assertTrue(body.contains(""""sessionId":"${start}_$session""""))
        assertTrue(body.contains(""""sceneName":"android.app.Activity","sceneType":"Activity","sceneActionType":"Create""""))
        assertTrue(body.contains(""""userId":42,"""))
        // A successful report empties the queue off the test thread, so the test waits for it
        // rather than asserting at once.
        await { queue.queue.isEmpty() }
    }

    @Test
    fun aFullQueueIsPostedAtOnceAndKeptWhenTheReportFails() {
        answer(server, report = MockResponse().setResponseCode(500))
        // Five full activity lifecycles queue enough events for a report to go out without
        // advancing the clock.
        repeat(5) { Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy() }

        // Counting the sessionId keys in the body gives the number of events in the posted batch.
        assertEquals(20, report().split(""""sessionId"""").size - 1)
        await { !queue.isReporting.get() }
        // The rejected batch stays queued, so the queue still holds these events once reporting
        // has ended.
        assertEquals(21, queue.queue.size)
    }

    @Test
    fun configWhitelistsScenesAndWithoutUserinfoStopsTracing() {
        answer(server, config = """{"dm_error":0,"error_msg":"","data":{"apm":{"is_open_switch":1,"allowed_report_types":[{"type":"USERINFO","period":60,"quantity":5}],"user_info_list":[{"event":"android.app.Activity"}]}}}""")
        IKApm.state.hasInvokeLogin.set(true)
        IKApm.requestConfigAndCheckState(false)
        await { plugin.whitelist.get() != null }
        // Events queued before the whitelist arrived are cleared, so only the two activities below
        // are counted.
        queue.queue.clear()
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        Robolectric.buildActivity(Activity::class.java).setup()
        // Only the whitelisted android.app.Activity scene is queued; the FragmentActivity's scene
        // is left out.
        assertEquals(setOf("android.app.Activity"), queue.queue.map { it.sceneName }.toSet())

        answer(server, config = ApmTestApp.CONFIG)
        IKApm.requestConfigAndCheckState(true)
        // The replacement config, requested with true, has to bring the plugin to Stopped before
        // the whitelist is checked.
        await { plugin.state.get() == PluginState.Stopped }
        assertEquals(emptyList<String>(), plugin.whitelist.get()) // the later config's list replaces the first
    }
}
