/*
 * Carries three text fields: start_time, first_start and mod.
 */
package com.quavatro.ingkee.autotrack.model;

public class TrackAppStart {
    public String start_time;
    public String first_start;
    public String mod;
}
