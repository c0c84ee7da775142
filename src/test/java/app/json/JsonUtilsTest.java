/*
 * Checks how JsonUtils reads and writes JSON under Robolectric. fromJsonClass accepts loose
 * boolean forms, fills an untyped map with Long for whole numbers and Double for fractions, and
 * returns null for text that is not JSON. toJson writes HTML characters as they are.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonUtilsTest {
    /**
     * Target type that mixes a primitive boolean, boxed Booleans and an untyped map, so each kind
     * of field is converted once.
     */
    static class Flags {
        boolean on;
        Boolean yes;
        Boolean no;
        Map<String, Object> extra;
    }

    @Test
    public void readsLenientBooleansAndTypedMapValues() {
        Flags flags = JsonUtils.fromJsonClass(
                "{\"on\":1,\"yes\":\"TRUE\",\"no\":\"yes\",\"extra\":{\"n\":3,\"d\":2.5,\"e\":1e3,\"l\":[1,\"x\",null]}}", Flags.class);

        assertTrue(flags.on);
        assertTrue(flags.yes);
        // Upper-case "TRUE" reads as true, but "yes" reads as false.
        assertFalse(flags.no);
        assertEquals(3L, flags.extra.get("n"));
        assertEquals(2.5, flags.extra.get("d"));
        // 1e3 has no fractional part, so the expected value is the Long 1000 and not the Double
        // 1000.0.
        assertEquals(1000L, flags.extra.get("e"));
        assertEquals(Arrays.asList(1L, "x", null), flags.extra.get("l"));
        assertNull(JsonUtils.fromJsonClass("not json", Flags.class));
        // The angle brackets must come out literally, not as unicode escapes.
        assertEquals("{\"a\":\"<b>\"}", JsonUtils.toJson(java.util.Collections.singletonMap("a", "<b>")));
    }
}
