/*
 * Static helpers for fragment tracking. One builds a key for a fragment from its host activity's
 * class name and the fragment's string form. The others test whether an object is a platform,
 * support or AndroidX fragment, or Glide's request-manager fragment. The fragment classes are
 * looked up reflectively by name, so the checks work whichever of those libraries are on the
 * classpath.
 */
package com.quavatro.ingkee.autotrack;

import android.app.Activity;

import com.quavatro.ingkee.autotrack.utils.AopUtil;

import java.util.Locale;

public final class AutoTrackDataUtils {


    /**
     * Fragment key
     *
     * @param fragmentObj Fragment object
     * @return String
     */
    public static String generateFragmentKey(Object fragmentObj) {
        // With a host activity the key is "<activity canonical name>|<fragment toString>":
        // a.b.MainActivity and a fragment printing F1 give "a.b.MainActivity|F1". Without one, the
        // key is the toString alone. Locale.CHINA does not change %s output.
        Activity activity = AopUtil.getActivityFromFragment(fragmentObj);
        String fragmentName = fragmentObj.toString();
        if (activity != null) {
            return String.format(Locale.CHINA, "%s|%s", activity.getClass().getCanonicalName(), fragmentName);
        }
        return fragmentName;
    }

    /**
     * 判断 obj 是否是 Fragment
     *
     * @param obj
     * @return 是否是 Fragment
     */
    public static boolean isFragment(Object obj) {
        if (obj == null) {
            return false;
        }

        // All three classes are looked up on every call. One missing from the classpath stays null
        // and is skipped, and if all three are missing, nothing counts as a fragment.
        Class<?> supportV4FragmentClass = null;
        Class<?> androidXFragmentClass = null;
        Class<?> appFragmentClass = null;
        try {
            appFragmentClass = Class.forName("android.app.Fragment");
        } catch (Exception ignored) {

        }

        try {
            supportV4FragmentClass = Class.forName("android.support.v4.app.Fragment");
        } catch (Exception ignored) {

        }

        try {
            androidXFragmentClass = Class.forName("androidx.fragment.app.Fragment");
        } catch (Exception ignored) {

        }

        if (supportV4FragmentClass == null && androidXFragmentClass == null && appFragmentClass == null) {
            return false;
        }

        // The object counts as a fragment if it is an instance, subclasses included, of any class
        // that was found.
        try {
            if (supportV4FragmentClass != null && supportV4FragmentClass.isInstance(obj)) {
                return true;
            } else if (androidXFragmentClass != null && androidXFragmentClass.isInstance(obj)) {
                return true;
            } else if (appFragmentClass != null && appFragmentClass.isInstance(obj)) {
                return true;
            }

        } catch (Exception ignored) {

        }

        return false;
    }


    public static boolean isGlideFragment(Object obj) {
        // Only this exact canonical class name matches, so a subclass of Glide's fragment is not
        // recognised.
        String fragmentClassName = "com.bumptech.glide.manager.SupportRequestManagerFragment";

        Class cls = obj.getClass();
        return fragmentClassName.equals(cls.getCanonicalName());
    }

}
