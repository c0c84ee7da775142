/*
 * Attaches an event's id, type, real-time flag, priority and path flag to a model class; RUNTIME
 * retention keeps it readable by reflection.
 */
package com.quavatro.ingkee.tracker.annotation;

import com.quavatro.ingkee.tracker.model.LogType;
import com.quavatro.ingkee.tracker.model.TrackerPriority;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a model that Trackers.sendTrackData(Object) sends as one event. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Track {
    String md_eid();

    LogType md_etype();

    boolean isRealTime();

    /**
     * Normal unless another priority is given.
     */
    TrackerPriority md_priority() default TrackerPriority.Normal;

    boolean needMdPath() default true;
}
