package com.quavatro.ingkee.autotrack.utils;

import android.app.Activity;
import android.view.View;

public class AopUtil {

    /** Nothing marks views as ignored, so only a missing view is. */
    public static boolean isViewIgnored(View view) {
        return view == null;
    }

    /** The activity of a platform, support or androidx fragment, through its getActivity(). */
    public static Activity getActivityFromFragment(Object fragment) {
        try {
            Object activity = fragment.getClass().getMethod("getActivity").invoke(fragment);
            return activity instanceof Activity ? (Activity) activity : null;
        } catch (Exception e) {
            return null;
        }
    }
}
