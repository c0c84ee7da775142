package com.quavatro.ingkee.tracker.utils;

import android.content.Context;

/** Holds the session id that each event carries as md_session; one session lasts the process. */
public class SessionManager {
    private static String sSessionId;

    public interface SessionGenerator {
        String newSession();
    }

    public static synchronized void setSessionGenerator(Context context, SessionGenerator generator) {
        sSessionId = generator.newSession();
    }

    /** "" before a generator is set. */
    public static synchronized String getSessionId() {
        return sSessionId == null ? "" : sSessionId;
    }
}
