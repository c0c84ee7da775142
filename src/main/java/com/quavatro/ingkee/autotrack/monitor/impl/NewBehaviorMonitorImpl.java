/*
 * Keeps track of which pages are open and which was opened last, and turns activity lifecycle and
 * dialog calls into open and close events with timestamps and stay times. startMonitor must run
 * first: it stores the listeners, which the event methods call without null checks, and registers
 * with the Application and AppStateMonitor. Page state lives in an insertion-ordered map, guarded
 * by this object's monitor.
 */
package com.quavatro.ingkee.autotrack.monitor.impl;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.biz.BehaviorInfoManager;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;

import app.lifecycle.AppStateListener;
import app.lifecycle.AppStateMonitor;

import java.util.LinkedHashMap;

/**
 * Activities open as pages on resume and close on pause; dialogs (DialogHelper) on show and
 * dismiss. The page opened last and still open is on top. Background changes come from
 * AppStateMonitor, clicks from TrackIntegrator.
 */
public class NewBehaviorMonitorImpl implements BehaviorMonitor, Application.ActivityLifecycleCallbacks, AppStateListener {
    /**
     * Keyed by the activity or dialog object, and insertion order makes the last key the top page.
     * Putting a key that is already present keeps its old position, because LinkedHashMap.put does
     * not reorder an existing key.
     */
    private final LinkedHashMap<Object, PageModel> mOpenPages = new LinkedHashMap<>();
    /**
     * The page opened most recently is kept even after it closes, so the next open can name it as
     * the referrer.
     */
    private PageModel mLastPage;
    private BehaviorListener mBehaviorListener;
    private PageOpenListener mPageOpenListener;
    private PageCloseListener mPageCloseListener;
    private ClickEventListener mClickEventListener;
    private AppBackgroundListener mAppBackgroundListener;

    @Override
    public void startMonitor(BehaviorListener behaviorListener, PageOpenListener pageOpenListener, PageCloseListener pageCloseListener,
                             ClickEventListener clickEventListener, AppBackgroundListener appBackgroundListener) {
        mBehaviorListener = behaviorListener;
        mPageOpenListener = pageOpenListener;
        mPageCloseListener = pageCloseListener;
        mClickEventListener = clickEventListener;
        mAppBackgroundListener = appBackgroundListener;
        ((Application) AutoTrackManager.getInstance().getContext()).registerActivityLifecycleCallbacks(this);
        AppStateMonitor.instance.listeners.add(this);
    }

    @Override
    public synchronized PageModel getPageInfo() {
        Object page = getTopPage();
        return page == null ? null : mOpenPages.get(page);
    }

    /**
     * Walks every key and keeps the last one, so the cost grows with the number of open pages;
     * returns null when none are open.
     */
    public synchronized Object getTopPage() {
        Object top = null;
        for (Object page : mOpenPages.keySet()) {
            top = page;
        }
        return top;
    }

    /** The page opened before this one is its referrer. */
    public synchronized void openPage(Object page) {
        // Example: activity A resumes and then dialog D is shown, so D gets A's model as its
        // referrer and D becomes the top page.
        PageModel model = new PageModel();
        model.pageName = page.getClass().getName();
        model.startTime = System.currentTimeMillis();
        PageModel refer = mLastPage;
        mOpenPages.put(page, model);
        mLastPage = model;
        // Listeners run while this object's lock is held; getCurBehaviorModel re-enters
        // getPageInfo on the same thread, which Java's reentrant locks allow.
        mPageOpenListener.onPageOpenEvent(model, refer);
        mBehaviorListener.onBehaviorChange(BehaviorInfoManager.getInstance().getCurBehaviorModel());
    }

    public synchronized void closePage(Object page) {
        // An unknown or already closed page gives null and no event, so a dismiss without a
        // matching show is ignored.
        PageModel model = mOpenPages.remove(page);
        if (model != null) {
            model.endTime = System.currentTimeMillis();
            // Example: a page opened at 1000 ms and closed at 4500 ms gets a stayTime of 3500.
            model.stayTime = model.endTime - model.startTime;
            mPageCloseListener.onPageCloseEvent(model);
        }
    }

    /**
     * Not synchronized, since it touches no page state; it reports the view's xpath with position
     * -1.
     */
    public void onClick(View view) {
        ClickModel model = new ClickModel();
        model.clickTime = System.currentTimeMillis();
        model.simplePath = AutoTrackManager.getInstance().getXpath(view);
        mClickEventListener.onClickEvent(model, -1);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        openPage(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        closePage(activity);
    }

    @Override
    public void onForeground() {
        mAppBackgroundListener.onAppBackground(false);
    }

    @Override
    public void onBackground() {
        mAppBackgroundListener.onAppBackground(true);
    }

    /**
     * The remaining lifecycle callbacks do nothing, because only resume and pause mark page
     * boundaries.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
