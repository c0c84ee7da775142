package com.quavatro.ingkee.autotrack.monitor.model;

/** A page (activity or dialog) while open; times in ms. */
public class PageModel {
    public String pageName;
    public long startTime;
    public long endTime;
    public long stayTime;
}
