/*
 * Carries a time, a user agent and an is64bit flag, all as text.
 */
package com.quavatro.ingkee.autotrack.model;

public class TrackHeartBeat {
    public String time;
    public String user_agent;
    public String is64bit;
}
