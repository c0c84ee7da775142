/*
 * Carries a click's screen_name, xpath and key_id, all as text.
 */
package com.quavatro.ingkee.autotrack.model;

public class TrackAppClick {
    public String screen_name;
    public String xpath;
    public String key_id;
}
