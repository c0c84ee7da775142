package com.quavatro.ingkee.autotrack;

public class AutoTrackConstants {
    /** AutoTrackConfig.debuggable; AutoTrackLogger writes debug and info lines only while it is set. */
    public static boolean isDebug;
}
