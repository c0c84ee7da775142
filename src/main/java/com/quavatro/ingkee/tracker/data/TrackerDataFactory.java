/*
 * Builds one TrackerData from an event object plus shared state: the tracker's config, the current
 * session id and the foreground or background state. It returns null while the tracker has no
 * config. Records are taken from TrackerDataPool, and object2Map flattens the event object into
 * the md_einfo payload map.
 */
package com.quavatro.ingkee.tracker.data;

import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.checksum.SessionChecksum;
import com.quavatro.ingkee.tracker.model.TrackerData;
import com.quavatro.ingkee.tracker.utils.ActivityHelper;
import com.quavatro.ingkee.tracker.utils.SessionManager;
import com.quavatro.ingkee.tracker.utils.TrackerLogger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrackerDataFactory
{

    private TrackerDataFactory()
    {
    }

    public static TrackerData createTrackData(Object obj, String md_eid, String md_etype, boolean needMdPath)
    {
        TrackerConfig trackerConfig = Trackers.getInstance().getTrackerConfig();
        if (trackerConfig == null)
        {
            return null;
        }
        // One timestamp feeds both md_etime and the checksum, so the two always agree.
        long time = System.currentTimeMillis();
        String uid = trackerConfig.getUid();
        String session = SessionManager.getSessionId();

        // A pooled record may have been used before, so each field the factory relies on is
        // assigned below.
        TrackerData trackData = TrackerDataPool.getInstance().acquire();
        trackData.md_einfo = object2Map(obj);
        trackData.md_eid = md_eid;
        trackData.md_etype = md_etype;
        trackData.md_etime = String.valueOf(time);
        trackData.md_userid = uid;
        trackData.md_mod = ActivityHelper.getInstance().isBackground() ? "0" : "1"; // 0-background, 1-foreground
        // When needMdPath is false the path is the empty string, not the configured one.
        trackData.md_path = needMdPath ? trackerConfig.getMdPath() : "";
        trackData.md_session = session;
        trackData.md_chk = SessionChecksum.computeChecksum(time, uid, session);
        trackData.md_logid = trackerConfig.getLogId();

        return trackData;
    }

    /**
     * A null object gives an empty map. For a Map, null keys are skipped, other keys become
     * strings via toString (Integer 7 becomes "7"), and null values are kept. Two keys with the
     * same string form leave only one entry. For any other object, only fields declared on its own
     * class are read, including private ones, and serialVersionUID is skipped.
     */
    private static HashMap<String, Object> object2Map(Object obj)
    {
        HashMap<String, Object> map = new HashMap<>();

        if (obj == null)
        {
            return map;
        }

        if (obj instanceof Map)
        {
            Map<?, ?> mapObj = (Map<?, ?>) obj;

            Iterator<?> iterator = mapObj.keySet().iterator();

            while (iterator.hasNext())
            {
                Object key = iterator.next();

                if (key == null)
                {
                    continue;
                }

                Object value = mapObj.get(key);
                String strKey = (key instanceof String ? (String) key : key.toString());

                map.put(strKey, value);
            }

            return map;
        }

        Class<?> objClass = obj.getClass();
        // Starts as an empty array, so the loop simply runs zero times when reflection throws.
        Field[] declaredFields = new Field[0];

        try
        {
            declaredFields = objClass.getDeclaredFields();
        }
        catch (Exception e)
        {
            TrackerLogger.e(String.format("TrackerDataFactory: 无法通过反射拿到fields, obj=%s, e=%s", obj, e));
        }

        for (Field field : declaredFields)
        {
            if (field == null)
            {
                continue;
            }

            // A failure on one field is logged and skipped, so the remaining fields still go into
            // the map.
            try
            {
                field.setAccessible(true);

                String fieldName = field.getName();
                if (!fieldName.equals("serialVersionUID"))
                {
                    Object value = field.get(obj);
                    map.put(fieldName, value);
                }
            }
            catch (Exception e)
            {
                TrackerLogger.e(String.format("TrackerDataFactory: field获取失败, obj=%s, field=%s, e=%s", obj, field, e));
            }
        }

        return map;
    }
}
