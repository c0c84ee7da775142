/*
 * Stand-in for the Unity Ads splash SDK's WebViewCallback (com.unity3d.splash.services), which no
 * registry serves: a bridge call's callback; an error is logged with its parameters.
 */
package com.unity3d.splash.services.core.webview.bridge;

import android.util.Log;

import java.util.Arrays;

public class WebViewCallback {
    public void error(Enum<?> error, Object... params) {
        Log.e("UnityAds", error + " " + Arrays.deepToString(params));
    }
}
