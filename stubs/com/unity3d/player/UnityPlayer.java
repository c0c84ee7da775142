/*
 * Stand-in for the game engine's player (Unity's com.unity3d.player.UnityPlayer), which can't run here: a
 * plain View with the members the app calls. It has no engine behind it; it shows what the app sends to the
 * engine: each UnitySendMessage is printed and kept in the order sent.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.InputEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends View {
    /** What the app sent to the engine, as "object.method: message". */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    private boolean paused;

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        sentMessages.add(line);
        System.out.println("UnitySendMessage " + line);
    }

    public boolean injectEvent(InputEvent event) {
        return !paused;
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void newIntent(Intent intent) {
    }

    public void lowMemory() {
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        paused = true;
    }
}
