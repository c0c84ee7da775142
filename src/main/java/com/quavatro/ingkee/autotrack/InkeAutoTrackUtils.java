/*
 * Two time-based repeat checks for tracking hooks: one per object with a 500 ms window kept in a
 * static map, and one per view with a 300 ms window kept in the view's tag.
 */
package com.quavatro.ingkee.autotrack;

import android.text.TextUtils;
import android.view.View;

import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;
import com.vincent.loveselected.loveverse.R;

import java.util.HashMap;

public class InkeAutoTrackUtils {
    /**
     * Keyed by hashCode, so objects with equal hashes share one entry; entries are never removed.
     */
    private static HashMap<Integer, Long> eventTimestamp = new HashMap<>();

    //同一对象在500毫秒内再次触发时返回true
    public static boolean isDeBounceTrack(Object activity) {
        long systemTime = System.currentTimeMillis();
        Object lastTimestamp = eventTimestamp.get(activity.hashCode());
        // The time is stored even when the call is a repeat. Example: calls at 0, 400 and 800 ms
        // give false, true, true, since each gap is measured from the previous call.
        boolean deBounceTrack = lastTimestamp != null && systemTime - (Long) lastTimestamp < 500;

        // 更新事件时间戳
        eventTimestamp.put(activity.hashCode(), systemTime);

        return deBounceTrack;
    }
    /**
     * The tag is only updated when the click is not a repeat. Example: clicks at 0, 200 and 400 ms
     * give false, true, false, since 400 is measured from 0. A non-String tag or an unparsable
     * number is logged and gives false.
     */
    public static boolean isDoubleClick(View v) {
       try {
           if(v==null)return false;
           long currentTimeMillis = System.currentTimeMillis();
           String t = (String) v.getTag(R.id.auto_track_tag_view_onclick_timestamp);
           if (!TextUtils.isEmpty(t)) {
               long lastClickTime = Long.parseLong(t);
               long timeD = currentTimeMillis - lastClickTime;
               if (timeD < 300) {//300ms内可判断为双击事件
                   return true;
               }
           }
           v.setTag(R.id.auto_track_tag_view_onclick_timestamp,String.valueOf(currentTimeMillis));
       }catch (Exception e){
           AutoTrackLogger.i("AutoTrack","isDoubleClick:"+e.getMessage());
       }

        return false;
    }
}
