/*
 * Sorts snowflake key strings oldest first by parsed time, and breaks ties by the numeric serial.
 */
package app.tracker.storage.chunk.order.comparator;

import com.quavatro.ingkee.tracker.utils.SnowFlakeID;

import java.util.Comparator;

/** Orders snowflake keys by their time, then by their serial number: oldest first. */
public final class SnowFlakeKeyTimeComparator implements Comparator<String> {
    public static final SnowFlakeKeyTimeComparator INSTANCE = new SnowFlakeKeyTimeComparator();

    @Override
    public int compare(String a, String b) {
        int byTime = Long.compare(SnowFlakeID.SnowFlakeIDParser.parseTimeMillis(a), SnowFlakeID.SnowFlakeIDParser.parseTimeMillis(b));
        // When times tie, serials 9 and 10 order 9 first because they compare as numbers, not
        // text.
        return byTime != 0 ? byTime : Long.compare(serial(a), serial(b));
    }

    private static long serial(String key) {
        // The serial is the text after the last ':'. A key with no colon is parsed whole, and a
        // non-numeric tail throws NumberFormatException.
        return Long.parseLong(key.substring(key.lastIndexOf(':') + 1));
    }
}
