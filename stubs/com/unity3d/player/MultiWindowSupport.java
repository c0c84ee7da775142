/* Stand-in for the game engine's multi-window helper (Unity's com.unity3d.player); see UnityPlayer.java. */
package com.unity3d.player;

import android.app.Activity;

public class MultiWindowSupport {
    /** Whether the activity's window is resizable: here, whether it shares the screen. */
    public static boolean getAllowResizableWindow(Activity activity) {
        return activity.isInMultiWindowMode();
    }
}
