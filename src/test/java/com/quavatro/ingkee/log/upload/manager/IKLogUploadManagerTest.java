/*
 * Robolectric tests of the log upload manager, run against the collector that TestCollector's
 * url() addresses. setUp prepares the tracker and an app token, creates one temp directory holding
 * a single log file, initialises the manager with a config whose three endpoints point at the
 * collector, and registers the directory. One test starts an upload and follows each step: the
 * token request, a zip PUT, the result event on the track endpoint, and the listener calls. The
 * other asks for a pending fetch task and checks both the status query and the result post that
 * carries the logs URL.
 */
package com.quavatro.ingkee.log.upload.manager;

import static com.quavatro.ingkee.TestCollector.await;
import static com.quavatro.ingkee.TestCollector.count;
import static com.quavatro.ingkee.TestCollector.url;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.quavatro.ingkee.TestCollector;
import com.quavatro.ingkee.atom.AtomManager;

import app.upload.config.LogUploadConfigDefaults;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IKLogUploadManagerTest {
    /**
     * Static and filled only while null, so tests in the same loaded class reuse one directory and
     * its one a.log.
     */
    private static File logDir;

    /** LogComponent.onAppReady's init (kept from the first call on) and addPath. */
    @Before
    public void setUp() throws Exception {
        // The tracker comes first, because the upload test waits for a kisses_app_log_result event
        // on POST /track.
        TestCollector.initTracker();
        // The token request must carry a task starting with this token, seen as "tok/" in the
        // first test.
        AtomManager.instance.model.appToken = "tok";
        if (logDir == null) {
            logDir = Files.createTempDirectory("recorder_log").toFile();
            // A file with known contents gives the zip a known entry, which is checked later as a
            // name ending in _a.log.
            Files.write(new File(logDir, "a.log").toPath(), "a line".getBytes());
        }
        Application app = RuntimeEnvironment.getApplication();
        // getUid and getBizName use the shared defaults, and only the three endpoints are sent to
        // the collector.
        IKLogUploadManager.getInstance().init(new LogUploadConfig() {
            @Override public Context getContext() { return app; }
            @Override public String getUid() { return LogUploadConfigDefaults.getUid(this); }
            @Override public String getBizName() { return LogUploadConfigDefaults.getBizName(this); }
            @Override public String getStatusQueryUrl() { return url("/status"); }
            @Override public String getResultUpdateUrl() { return url("/result"); }
            @Override public String getTokenUrl() { return url("/token"); }
        });
        IKLogUploadManager.getInstance().addPath(logDir.getPath());
    }

    @Test
    public void uploadZipsTheLogsAndPutsThemWhereTheTokenAnswerSays() {
        List<String> calls = new CopyOnWriteArrayList<>();
        // These are baselines: count returns how many matching requests were already seen, so each
        // await below waits for one more and earlier tests' requests can't satisfy it.
        int tokens = count("POST /token?"), puts = count("PUT /put"), results = count("kisses_app_log_result");
        // onProgress is ignored. onStart, onSuccess and onFailure are recorded in a thread-safe
        // list, which the assertion reads after the awaits.
        IKLogUploadManager.getInstance().upload(new LogUploadListener() {
            @Override public void onStart() { calls.add("start"); }
            @Override public void onProgress(long total, long current) { }
            @Override public void onSuccess(String url) { calls.add("success " + url); }
            @Override public void onFailure(int errCode, String message) { calls.add("failure " + errCode); }
        });

        String token = await(tokens + 1, "POST /token?");
        // The token request body must name the type log and a task under the app token.
        assertTrue(token, token.contains("\"type\":\"log\"") && token.contains("\"task\":\"tok/"));
        String put = await(puts + 1, "PUT /put");
        // PK is the start of a zip body, X-Sign: s1 is the expected signature header, and _a.log
        // is the entry made from the temp file.
        assertTrue(put.contains("X-Sign: s1") && put.contains("PK") && put.contains("_a.log"));
        // The result event must carry the logs URL that the collector answers with.
        await(results + 1, "POST /track?", "kisses_app_log_result", url("/logs.zip"));
        // calls.toString() is the failure message, so a failure shows which callbacks arrived.
        assertTrue(calls.toString(), calls.contains("start") && calls.contains("success " + url("/logs.zip")));
    }

    @Test
    public void aRequestedUploadIsConfirmedWithTheLogsUrl() {
        int results = count("POST /result?");
        // queryFetchTask takes no listener, so its exchange can only be seen through the
        // collector.
        IKLogUploadManager.getInstance().queryFetchTask();

        String status = await("POST /status?");
        // The status query must carry ik_appid and end with a JSON body whose app_name is empty.
        assertTrue(status, status.contains("ik_appid=") && status.endsWith("{\"app_name\":\"\"}"));
        String result = await(results + 1, "POST /result?");
        // The result post must wrap the logs URL in a result object.
        assertTrue(result, result.contains("\"result\":{\"url\":\"" + url("/logs.zip") + "\"}"));
    }
}
