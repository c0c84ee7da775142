/*
 * Checks that DeviceInfoHelper.refreshPhoneInfo creates one device id and saves it in the default
 * MMKV. It also checks that the helper reuses that id after the in-memory copy is cleared, and
 * that StoragePaths creates the recorder log directory on disk.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import app.net.StoragePaths;
import app.web.ServiceUtils;

import com.pridalin.lovetigresse.verse.model.PhoneInfoConfig;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceInfoHelperTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceUtils.appContext = app;
        MMKV.initialize(app);
    }

    @Test
    public void refreshKeepsOneDeviceIdAndFillsThePhoneInfo() {
        // Both the field and the saved key are cleared, so the first refresh has to generate an
        // id.
        PhoneInfoConfig.devi = null;
        MMKV.defaultMMKV().remove("PHONE_DEVI");

        DeviceInfoHelper.refreshPhoneInfo();
        String devi = PhoneInfoConfig.devi;
        // Clearing only the field makes the second refresh read PHONE_DEVI back rather than create
        // a new id.
        PhoneInfoConfig.devi = null;
        DeviceInfoHelper.refreshPhoneInfo();

        assertTrue(devi, devi.matches("[0-9a-f]{32}"));
        assertEquals(devi, PhoneInfoConfig.devi);
        assertEquals(devi, MMKV.defaultMMKV().decodeString("PHONE_DEVI", ""));
        // The user agent is the manufacturer and the model joined with no separator.
        assertEquals(Build.MANUFACTURER + Build.MODEL, PhoneInfoConfig.userAgent);
    }

    @Test
    public void storageDirsAreMadeUnderTheFilesDir() {
        assertTrue(StoragePaths.recorderLogDir.endsWith("/org.sample.appdata/recorder_log/"));
        assertTrue(new File(StoragePaths.recorderLogDir).isDirectory());
    }
}
