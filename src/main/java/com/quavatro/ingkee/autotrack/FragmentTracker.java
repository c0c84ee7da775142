/*
 * Static hooks for fragment lifecycle events and a timer for how long a key is shown. Each
 * lifecycle hook first skips objects that AutoTrackDataUtils does not treat as fragments or treats
 * as Glide fragments, then only logs. trackOnHiddenChanged also calls generateFragmentKey.
 * trackShow and trackHide share trackHashMap to log display durations.
 */
package com.quavatro.ingkee.autotrack;

import android.os.Bundle;
import android.view.View;

import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

import java.util.HashMap;

public class FragmentTracker {
    private static final String TAG = "FragmentTracker";
    /**
     * Maps a key to the time it was last shown, in ms. trackShow overwrites entries and trackHide
     * leaves them in place; access is not synchronized.
     */
    public static final HashMap<String, Long> trackHashMap = new HashMap<>();




    public static void onFragmentViewCreated(Object obj, View view, Bundle bundle) {
        if (!AutoTrackDataUtils.isFragment(obj)) return;//obj为fragment进行下面埋点
        if (AutoTrackDataUtils.isGlideFragment(obj)) return;
        AutoTrackLogger.i(TAG, "onFragmentViewCreated:" + obj);
    }

    public static void trackFragmentPause(Object obj) {
        if (!AutoTrackDataUtils.isFragment(obj)) return;//obj为fragment进行下面埋点
        if (AutoTrackDataUtils.isGlideFragment(obj)) return;
        AutoTrackLogger.i(TAG, "trackFragmentPause:" + obj);
    }

    public static void trackFragmentResume(Object obj) {
        if (!AutoTrackDataUtils.isFragment(obj)) return;//obj为fragment进行下面埋点
        if (AutoTrackDataUtils.isGlideFragment(obj)) return;
        AutoTrackLogger.i(TAG, "trackFragmentResume:" + obj);
    }

    /**
     * Example: trackShow at 1000 ms and trackHide at 3500 ms logs 2500. The entry stays, so a
     * second hide measures from the same start. A missing key or a non-positive time logs nothing.
     */
    public static void trackHide(String key) {
        Long value = trackHashMap.get(key);
        if (value != null && value > 0) {
            AutoTrackLogger.i(TAG, key + "展示时长：" + (System.currentTimeMillis() - value));
        }
    }

    public static void trackOnHiddenChanged(Object obj,
                                            boolean hidden) {
        if (!AutoTrackDataUtils.isFragment(obj)) return;//obj为fragment进行下面埋点
        if (AutoTrackDataUtils.isGlideFragment(obj)) return;

        AutoTrackLogger.i(TAG, "---trackOnHiddenChanged1埋点--" + obj.getClass().getName() + "--" + hidden);
        AutoTrackDataUtils.generateFragmentKey(obj);
    }

    public static void trackSetUserVisibleHint(Object obj,
                                               boolean isVisibleToUser) {
        if (!AutoTrackDataUtils.isFragment(obj)) return;//obj为fragment进行下面埋点
        if (AutoTrackDataUtils.isGlideFragment(obj)) return;
        AutoTrackLogger.i(TAG, "-------trackSetUserVisibleHint  埋点------" + obj.getClass().getName() + "==：" + isVisibleToUser);
    }

    /**
     * A repeated show resets the start time, so the duration runs from the latest show.
     */
    public static void trackShow(String key) {
        long start = System.currentTimeMillis();
        trackHashMap.put(key, start);
    }


}
