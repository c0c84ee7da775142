/*
 * Checks whether the device is made by vivo and whether neither location permission has been
 * granted.
 */
package com.quavatro.ingkee.tracker.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class SystemInfoUtils {

    /**
     * The manufacturer is compared ignoring case, so "VIVO" and "vivo" both match.
     */
    public static boolean isVivoRom() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Vivo's Android 6 hands out wifi info only with a location permission. */
    public static boolean needAskLocationPermissionVivo6(Context context) {
        // True only when both coarse and fine location are denied; either one being granted is
        // enough to return false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }
}
