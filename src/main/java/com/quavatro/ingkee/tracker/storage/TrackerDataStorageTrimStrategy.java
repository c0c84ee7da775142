/*
 * Lets a tracker storage shrink itself once its files have grown past the size set in the tracker
 * config.
 */
package com.quavatro.ingkee.tracker.storage;

import com.quavatro.ingkee.tracker.TrackerConfig;
import com.quavatro.ingkee.tracker.Trackers;
import com.quavatro.ingkee.tracker.storage.base.TrackerDataStorage;

public class TrackerDataStorageTrimStrategy {

    /** Shrinks the storage's file once it outgrows TrackerConfig.getExceptedSingleFileSize; true if it did. */
    public boolean trim(TrackerDataStorage storage) {
        TrackerConfig config = Trackers.getInstance().getTrackerConfig();
        // With no config, no limit is known, so nothing is trimmed; a size exactly at the limit is
        // left alone too.
        if (config == null || storage.getTotalFileSize() <= config.getExceptedSingleFileSize()) {
            return false;
        }
        storage.trim();
        return true;
    }
}
