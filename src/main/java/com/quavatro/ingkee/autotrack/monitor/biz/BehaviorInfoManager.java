/*
 * Builds a snapshot of the current behaviour by asking AutoTrackManager's behaviour monitor for
 * the page on top; one instance is created eagerly and shared.
 */
package com.quavatro.ingkee.autotrack.monitor.biz;

import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;

public class BehaviorInfoManager {
    private static final BehaviorInfoManager sInstance = new BehaviorInfoManager();

    public static BehaviorInfoManager getInstance() {
        return sInstance;
    }

    /** The behaviour now: the page on top. Null before auto-track starts. */
    public BehaviorModel getCurBehaviorModel() {
        BehaviorMonitor monitor = AutoTrackManager.getInstance().getBehaviorMonitor();
        if (monitor == null) {
            return null;
        }
        BehaviorModel model = new BehaviorModel();
        // pageModel is still null when no page is open.
        model.pageModel = monitor.getPageInfo();
        return model;
    }
}
