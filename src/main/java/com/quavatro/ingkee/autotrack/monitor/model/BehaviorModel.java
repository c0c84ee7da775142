/*
 * Wraps the page on top at the moment it was built; pageModel may be null.
 */
package com.quavatro.ingkee.autotrack.monitor.model;

public class BehaviorModel {
    public PageModel pageModel;
}
