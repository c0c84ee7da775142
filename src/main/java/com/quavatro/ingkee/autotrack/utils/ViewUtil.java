package com.quavatro.ingkee.autotrack.utils;

import android.view.View;

public class ViewUtil {

    /** A click counts when the view has a click listener registered. */
    public static boolean isTrackEvent(View view, boolean isPressed) {
        return view.hasOnClickListeners();
    }
}
