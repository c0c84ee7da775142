package com.quavatro.ingkee.autotrack;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that already calls the auto-track hooks itself (ASMTracker), so that no hook is
 * added to it again.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface InkeAutoTrackInstrumented {
}
