package com.quavatro.ingkee.autotrack.monitor.model;

public class ClickModel {
    public long clickTime;
    /** The clicked view's XPathFinder path. */
    public String simplePath;
}
