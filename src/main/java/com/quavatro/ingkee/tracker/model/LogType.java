/*
 * Lists the log categories, each tied to a lowercase string name that getName returns. The
 * deprecated static map and static getName give the same lookup keyed by constant.
 */
package com.quavatro.ingkee.tracker.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum LogType implements Serializable {
    Click("click"),
    Visit("visit"),
    Basic("basic"),
    Quality("quality"),
    Action("action"),
    Batch("batch"),
    Other("other");

    private final String mName;

    LogType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Deprecated
    public static final Map<LogType, String> type2NameMap = Collections.unmodifiableMap(getType2NameMap());

    @Deprecated
    public static String getName(LogType type) {
        return type.getName();
    }

    /**
     * Builds a map from every constant to its name string; the field above wraps it as
     * unmodifiable.
     */
    private static HashMap<LogType, String> getType2NameMap() {
        final HashMap<LogType, String> map = new HashMap<>();
        for (LogType type : LogType.values()) {
            if (type == null) {
                continue;
            }
            map.put(type, type.getName());
        }
        return map;
    }
}
