/*
 * Carries a single text field, end_time, for one event.
 */
package com.quavatro.ingkee.autotrack.model;

public class TrackAppEnd {
    public String end_time;
}
