package com.quavatro.ingkee.tracker.model;

/** Each priority keeps its own storage and its own upload timer. */
public enum TrackerPriority {
    Core, Important, Normal
}
