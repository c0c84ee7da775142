/*
 * Carries a screen name and the time it was left, as text.
 */
package com.quavatro.ingkee.autotrack.model;

public class TrackAppViewScreenLeave {
    public String screen_name;
    public String leave_screen_time;
}
