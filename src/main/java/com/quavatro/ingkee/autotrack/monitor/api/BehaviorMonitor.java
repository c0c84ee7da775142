/*
 * Sets the contract for a behaviour monitor: startMonitor takes one listener for each kind of
 * event and starts watching, and from then on getPageInfo answers with the page on top.
 */
package com.quavatro.ingkee.autotrack.monitor.api;

import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;

/** Watches pages, clicks and the app's background state, and reports them to the listeners. */
public interface BehaviorMonitor {
    /**
     * Each listener is stored and called later as events arrive; NewBehaviorMonitorImpl calls them
     * without null checks, so none of them may be null.
     */
    void startMonitor(BehaviorListener behaviorListener, PageOpenListener pageOpenListener, PageCloseListener pageCloseListener,
                      ClickEventListener clickEventListener, AppBackgroundListener appBackgroundListener);

    /** The page on top, or null. */
    PageModel getPageInfo();

    interface BehaviorListener {
        void onBehaviorChange(BehaviorModel behaviorModel);
    }

    interface PageOpenListener {
        void onPageOpenEvent(PageModel pageModel, PageModel referPageModel);
    }

    interface PageCloseListener {
        void onPageCloseEvent(PageModel pageModel);
    }

    interface ClickEventListener {
        /**
         * NewBehaviorMonitorImpl passes -1 here, since a plain view click has no item position.
         */
        void onClickEvent(ClickModel clickModel, int position);
    }

    interface AppBackgroundListener {
        void onAppBackground(boolean background);
    }
}
