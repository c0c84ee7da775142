/*
 * Robolectric test of IKLog's file output. config builds a setup for a given directory with the
 * kisses prefix, a 1 MiB size cap and a chosen level. logText asserts that the logger wrote
 * exactly one file there and returns its text. The test logs one line below level 2 and one at
 * info, flushes, and expects only the info line in the file.
 */
package com.quavatro.ingkee.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quavatro.ingkee.logger.config.IKLogConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IKLogTest {

    private static IKLogConfig config(File dir, int level) {
        IKLogConfig config = new IKLogConfig();
        config.logPath = dir.getPath();
        config.namePreFix = "kisses";
        // 1024 * 1024 is 1 MiB, far above what two lines need, so no second file should appear to
        // break logText's single-file check.
        config.maxLogSize = 1024 * 1024;
        config.logLevel = level;
        return config;
    }

    private static String logText(File dir) throws Exception {
        File[] files = dir.listFiles();
        // There must be exactly one file: a rotated or stray file fails here.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("kisses_"));
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesLinesAtOrAboveItsLevelToTheLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "logs");
        // With level 2, d is dropped and i is kept, as the two assertions below require.
        IKLog.init(app, config(dir, 2), null);

        IKLog.d("Tag", "below the level");
        IKLog.i("Tag", "an info line");
        // The file is flushed before reading, so buffered lines reach it.
        IKLog.flush();

        String text = logText(dir);
        // Each line is written as level letter, slash, tag, colon, then the message.
        assertTrue(text, text.contains("I/Tag: an info line"));
        assertFalse(text, text.contains("below the level"));
    }
}
