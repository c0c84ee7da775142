/*
 * Flags, read once at class load, for API level 11 and 17 or higher.
 */
package com.quavatro.ingkee.tracker.utils;

import android.os.Build;

public final class AndroidVersion {
    public static final boolean AT_LEASET_11 = Build.VERSION.SDK_INT >= 11;
    public static final boolean AT_LEASET_17 = Build.VERSION.SDK_INT >= 17;
}
