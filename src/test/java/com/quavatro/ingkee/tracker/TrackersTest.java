/*
 * Robolectric tests of the tracker pipeline. Each test starts from TestCollector.initTracker and
 * watches the requests the collector receives. They cover: init with three priority storages, a
 * working send monitor and a 32-character session id; how one event is posted with its common
 * fields and checksum; the timer and background send strategies; events held while tracking is
 * off; the storage monitor's trimming log; the resend after a failed real-time send; the sequence
 * of common fields per user; and splitting a memory chunk. Tests that change TestCollector.Config
 * or trackReply set them again before they finish.
 */
package com.quavatro.ingkee.tracker;

import static com.quavatro.ingkee.TestCollector.await;
import static com.quavatro.ingkee.TestCollector.event;
import static com.quavatro.ingkee.TestCollector.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.pridalin.lovetigresse.verse.model.track.TrackBasicEnd;
import com.pridalin.lovetigresse.verse.model.track.TrackBasicStart;
import com.quavatro.ingkee.TestCollector;
import com.quavatro.ingkee.logger.IKLog;
import com.quavatro.ingkee.logger.config.IKLogConfig;
import com.quavatro.ingkee.tracker.data.TrackerDataFactory;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.model.TrackerMd5Utils;
import com.quavatro.ingkee.tracker.model.TrackerPriority;
import com.quavatro.ingkee.tracker.monitor.StorageMonitor;
import com.quavatro.ingkee.tracker.send.OptimizedUnrealSendStrategy;
import com.quavatro.ingkee.tracker.send.UnrealTimeSendStrategy;
import com.quavatro.ingkee.tracker.storage.base.KVChunk;
import com.quavatro.ingkee.tracker.storage.base.MemoryChunk;
import com.quavatro.ingkee.tracker.utils.SessionManager;

import app.lifecycle.AppStateMonitor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackersTest {

    @Before
    public void setUp() {
        TestCollector.initTracker();
    }

    /**
     * Builds a one-element array holding a single k=v event with the given id, the batch type and
     * true as the last argument.
     */
    private static TrackerData[] data(String eid) {
        return new TrackerData[]{TrackerDataFactory.createTrackData(Collections.singletonMap("k", "v"), eid, "batch", true)};
    }

    @Test
    public void initKeepsOneStoragePerPriorityAndStartsASession() {
        Trackers trackers = Trackers.getInstance();
        // The persistence strategy must hold exactly three storages after init.
        assertEquals(3, trackers.getTrackerDataPersistenceStrategy().getAllTrackerDataStorages().size());
        assertTrue(trackers.getSendMonitor().isWorking());
        // After init a session id of 32 characters must exist.
        assertEquals(32, SessionManager.getSessionId().length());
    }

    @Test
    public void aTrackModelIsPostedWithItsFieldsAndTheCommonFields() throws Exception {
        // Arguments 1 and 2: the check below finds 2 as start_type inside md_einfo.
        new TrackBasicStart(1, 2).sendTrack();

        // await blocks until a POST /track request containing this event id arrives, then returns
        // its text.
        String request = await("POST /track?", "\"md_eid\":\"kisses_basic_start\"");
        JSONObject event = event(request, "kisses_basic_start");
        assertEquals("basic", event.getString("md_etype"));
        assertEquals(2, event.getJSONObject("md_einfo").getInt("start_type"));
        String time = event.getString("md_etime"), uid = event.getString("md_userid"), session = event.getString("md_session");
        // md_chk must be the MD5 of md_etime, md_userid and md_session joined in that order, all
        // read back from the posted event.
        assertEquals(TrackerMd5Utils.encode((time + uid + session).getBytes()), event.getString("md_chk"));
        // The common fields travel in the query string: the client version, a uid equal to the
        // event's md_userid, and osversion=android_35.
        assertTrue(request, request.contains("cv=KS1.0_Android") && request.contains("uid=" + uid) && request.contains("osversion=android_35"));
    }

    @Test
    public void storedEventsAreSentByTheTimerOfTheirPriority() {
        // The interval is 1 only while send runs, then set back to 20 so later tests run with 20.
        TestCollector.Config.retryInterval = 1;
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        // A single-thread executor owned by the test carries the timer, so the test can shut it
        // down at the end.
        new UnrealTimeSendStrategy(executor).send(data("timer_event"), TrackerPriority.Core, null);
        TestCollector.Config.retryInterval = 20;

        // Nothing is posted at once: the event is only stored until the Core timer fires.
        assertNull(find("timer_event"));
        await("POST /track?", "timer_event");
        // shutdownNow stops this timer from posting into later tests.
        executor.shutdownNow();
    }

    @Test
    public void storedEventsAreSentWhenTheAppGoesToTheBackground() {
        Activity activity = new Activity();
        // Starting an activity puts the app in the foreground, so the Normal event below is held.
        AppStateMonitor.instance.onActivityStarted(activity);
        new OptimizedUnrealSendStrategy(new ScheduledThreadPoolExecutor(1)).send(data("background_event"), TrackerPriority.Normal, null);

        // Stopping the one started activity moves the app to the background, and the stored event
        // must then be posted.
        AppStateMonitor.instance.onActivityStopped(activity);
        await("POST /track?", "background_event");
    }

    @Test
    public void whileTrackingIsOffEventsAreKeptAndTurningItOnSendsThem() {
        Trackers.getInstance().setEnable(false);
        new TrackBasicEnd().sendTrack();
        // find is checked after 300 ms: null shows the event was not sent, and the await below
        // shows it was kept.
        TestCollector.sleep(300);
        assertNull(find("kisses_basic_end"));

        // Turning tracking back on must send what was kept meanwhile.
        Trackers.getInstance().setEnable(true);
        await("POST /track?", "\"md_eid\":\"kisses_basic_end\"");
    }

    @Test
    public void storageMonitorTrimsFilesAboveTheSizeLimit() throws Exception {
        IKLogConfig logConfig = new IKLogConfig();
        // A new temp directory ensures the single file read below is this test's log.
        logConfig.logPath = Files.createTempDirectory("log").toString();
        logConfig.namePreFix = "t";
        IKLog.init(RuntimeEnvironment.getApplication(), logConfig, null);
        // A limit of -1 puts any file size above it, so the monitor must trim on its first check.
        TestCollector.Config.fileSizeLimit = -1;
        // This executor ignores the initial delay, so the monitor's first check runs at once and
        // then every period.
        ScheduledThreadPoolExecutor now = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
                return super.scheduleAtFixedRate(command, 0, period, unit);
            }
        };
        new StorageMonitor(now).startMonitor();

        String log = "";
        // Polls up to 100 times, 50 ms apart (about 5 s), flushing IKLog each time, until the
        // trimming text shows up in the log.
        for (int i = 0; i < 100 && !log.contains("已进行文件裁剪"); i++) {
            TestCollector.sleep(50);
            IKLog.flush();
            File[] files = new File(logConfig.logPath).listFiles();
            // Only files[0] is read, because the new directory holds just this test's log file.
            log = files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        }
        now.shutdownNow();
        // 4194304 is 4 MiB, set again for later tests.
        TestCollector.Config.fileSizeLimit = 4194304L;
        // The log must name the Core priority and contain the trimming text.
        assertTrue(log, log.contains("StorageMonitor: priority=Core") && log.contains("已进行文件裁剪"));
    }

    @Test
    public void aFailedRealTimeEventIsKeptAndSentAgainAndTheSendMonitorFollows() {
        // With this reply every track post comes back as an error, so the real-time send fails.
        TestCollector.trackReply = "{\"dm_error\":1,\"error_msg\":\"busy\"}";
        Trackers.getInstance().sendTrackData(Collections.singletonMap("k", "v"), "failing_event", "basic", true);
        await("POST /track?", "failing_event");
        // The failed event is expected in the Normal storage's accumulation zone. The loop waits
        // up to about 5 s for that zone to fill before the monitor is checked.
        KVChunk accumulated = Trackers.getInstance().getTrackerDataPersistenceStrategy().decideStorage(TrackerPriority.Normal).getAccumulationZone();
        for (int i = 0; i < 100 && accumulated.count() == 0; i++) {
            TestCollector.sleep(50);
        }
        assertFalse(Trackers.getInstance().getSendMonitor().hasRecentSuccess());

        TestCollector.trackReply = "{\"dm_error\":0}";
        // setEnable(true) is what sends stored data here, as the tracking-off test also shows.
        Trackers.getInstance().setEnable(true);
        // The second post of the same event is the kept copy being sent again.
        await(2, "POST /track?", "failing_event");
        // The send monitor is polled, since it records the success some time after the post.
        for (int i = 0; i < 100 && !Trackers.getInstance().getSendMonitor().hasRecentSuccess(); i++) {
            TestCollector.sleep(50);
        }
        assertTrue(Trackers.getInstance().getSendMonitor().hasRecentSuccess());
    }

    @Test
    public void commonFieldsRestartTheirSequenceWhenTheUserChanges() {
        TrackerAtomManager atom = TrackerAtomManager.getInstance();
        // The first call runs under the old uid, so the next call sees a change of user.
        atom.getAtomMap();
        TestCollector.Config.uid = "20002";
        // After the user changes, seq restarts at 0 and rises by one on each call.
        assertEquals("0", atom.getAtomMap().get("seq"));
        assertEquals("1", atom.getAtomMap().get("seq"));
        TestCollector.Config.uid = "10001";
        // The uid is set back for later tests, and the map must still hold the other common
        // fields.
        assertTrue(atom.getAtomMap().keySet().containsAll(java.util.Arrays.asList("ik_appid", "ua", "conn", "eaid", "logid")));
    }

    @Test
    public void aMemoryChunkGivesUpTheRangeAskedFor() {
        MemoryChunk chunk = new MemoryChunk("Range");
        for (int i = 0; i < 5; i++) {
            chunk.add("v" + i);
        }
        // The range 3 to 4 taken out of five entries yields two and leaves three, so the entries
        // are removed from the chunk rather than copied.
        assertEquals(2, chunk.subIsolatedChunk(3, 4).count());
        assertEquals(3, chunk.count());
    }
}
