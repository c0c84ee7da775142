/*
 * Carries the entered screen's name and time, plus the previous screen's.
 */
package com.quavatro.ingkee.autotrack.model;

public class TrackAppViewScreenIn {
    public String screen_name;
    public String screen_time;
    public String last_screen_name;
    public String last_screen_time;
}
