/*
 * Builds a minimal APK with a channel string in its signing block and points the application's
 * sourceDir at it. It then sets the ik_token meta-data. It checks what AtomMeta.fromContext reads:
 * the second and third fields of the semicolon-separated channel, the version string, the token
 * with its prefix and spaces removed, and the eid prefix.
 */
package app.channel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AtomMetaTest {

    /** A zip with an APK Signing Block holding the channel under id 0x881155ff before its central directory. */
    private static byte[] apkWithChannel(String channel) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(1);
        }
        byte[] zip = out.toByteArray();
        // An end-of-central-directory record with no comment is 22 bytes long, and its offset 16
        // holds where the central directory starts.
        int eocd = zip.length - 22;
        int cdOffset = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
        byte[] value = channel.getBytes();
        // The block size excludes its own leading size field. It counts the pair length (8), the
        // id (4), the value, the trailing size (8) and the 16-byte magic. For AD1;GF2;300 that is
        // 8+4+11+8+16 = 47, and the buffer is 55 once the leading field is added.
        long size = 8 + 4 + value.length + 8 + 16;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size).putLong(4 + value.length).putInt(0x881155ff).put(value)
                .putLong(size).putLong(0x20676953204b5041L).putLong(0x3234206b636f6c42L);
        ByteBuffer apk = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes right before the central directory.
        apk.put(zip, 0, cdOffset).put(block.array()).put(zip, cdOffset, zip.length - cdOffset);
        // The central directory now sits later by the block's length, so the EOCD's recorded
        // offset is raised by the same amount. The EOCD itself has moved by that much too.
        apk.putInt(eocd + block.capacity() + 16, cdOffset + block.capacity());
        return apk.array();
    }

    @Test
    public void readsTheChannelFromTheSigningBlockAndTheVersionAndTokenFromMetaData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "base.apk");
        Files.write(apk.toPath(), apkWithChannel("AD1;GF2;300"));
        app.getApplicationInfo().sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("ik_token", "token: abc ");

        AtomMeta meta = AtomMeta.fromContext(app);

        assertEquals("GF2", meta.channelCode);
        assertEquals("300", meta.lc);
        assertEquals("KS1.0_Android", meta.cv);
        assertEquals("abc", meta.appToken);
        assertEquals("kisses", meta.eidPrefix);
    }
}
