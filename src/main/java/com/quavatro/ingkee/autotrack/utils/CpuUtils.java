/*
 * Returns true when Build lists any 64-bit ABI.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.os.Build;

public class CpuUtils {

    public static boolean is64bitCPU() {
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }
}
