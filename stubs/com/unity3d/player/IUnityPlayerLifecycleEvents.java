/* Stand-in for the game engine's player callbacks (Unity's com.unity3d.player); see UnityPlayer.java. */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
