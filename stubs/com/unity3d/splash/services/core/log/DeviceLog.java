/*
 * Stand-in for the Unity Ads splash SDK's DeviceLog (com.unity3d.splash.services), which no registry
 * serves: writes to android.util.Log under the tag "UnityAds".
 */
package com.unity3d.splash.services.core.log;

import android.util.Log;

public class DeviceLog {
    public static void debug(String message) {
        Log.d("UnityAds", message);
    }

    public static void exception(String message, Exception exception) {
        Log.e("UnityAds", message, exception);
    }
}
