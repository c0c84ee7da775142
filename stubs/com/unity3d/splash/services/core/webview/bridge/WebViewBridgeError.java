/*
 * Stand-in for the Unity Ads splash SDK's WebViewBridgeError (com.unity3d.splash.services), which no
 * registry serves: the errors a web-view bridge call reports.
 */
package com.unity3d.splash.services.core.webview.bridge;

public enum WebViewBridgeError {
    METHOD_NOT_FOUND, INVOCATION_FAILED
}
