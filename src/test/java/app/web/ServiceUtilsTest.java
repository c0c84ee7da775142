/*
 * Checks ServiceUtils helpers against the app's manifest metadata and string resources, and on
 * plain inputs. A missing string resource gives null, an IPv4 octet of 256 gives null, and a valid
 * address becomes its four bytes in order.
 */
package app.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServiceUtilsTest {

    @Test
    public void readsAppSettingsAndEncodesIds() {
        Application app = RuntimeEnvironment.getApplication();

        assertEquals("a2lzc2VzOktT", ServiceUtils.getMetaDataString(app, "ik_appid"));
        assertEquals("Loveverse", ServiceUtils.getStringResource(app, "app_name"));
        assertNull(ServiceUtils.getStringResource(app, "no_such_string"));
        assertArrayEquals(new byte[] {10, 0, 0, 1}, ServiceUtils.parseIpv4("10.0.0.1"));
        assertNull(ServiceUtils.parseIpv4("10.0.0.256"));
        assertEquals("6261", ServiceUtils.reverseAndEncode("ab"));
        // The header value decodes to an "H" prefix followed by the four arguments joined with
        // colons.
        assertEquals("H:/a:7:x:1", new String(Base64.decode(ServiceUtils.encodeHeaderValue("/a", "7", "x", "1"), 0)));
    }
}
