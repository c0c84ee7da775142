/*
 * Tracks the popup windows shown over one activity's window, keeping a live set of showing popups
 * and, when keepHistory is set, a history of dismissed ones, and publishes each as a list sorted
 * by showTime. start() registers a PopupWindowMonitor listener. On show, it defers to the content
 * view's handler and builds a bundle with a click scanner, then finds the view name on the
 * background executor before publishing and reporting. Clicks and dismisses update the bundles
 * under a lock on the map and emit fresh snapshots. release() unregisters the listener, frees
 * click resources, clears all state and completes both streams.
 */
package com.wellara.behaviortrace.traces.popupwindow

import android.app.Activity
import android.os.SystemClock
import android.widget.PopupWindow

import com.wellara.behaviortrace.models.ActivityInfo
import com.wellara.behaviortrace.models.PopupWindowInfo
import com.wellara.behaviortrace.utils.attachClickScanner
import com.wellara.behaviortrace.utils.clickInfoOf
import com.wellara.behaviortrace.utils.viewNameOf

import trace.support.core.event.popupClickEvent
import trace.support.core.event.popupDismissEvent
import trace.support.core.event.popupHistoryClickEvent
import trace.support.core.event.popupShowEvent
import trace.support.core.popup.ClickDelegate
import trace.support.core.popup.EventReporter
import trace.support.core.popup.OriginClassName
import trace.support.core.popup.PopupLabelProvider
import trace.support.core.popup.PopupWindowMonitor
import trace.support.core.popup.info.markDismissed
import trace.support.core.rx.DisposableScope
import trace.support.core.rx.createDisposableScope
import trace.support.core.util.ClickScanRegistration
import trace.support.core.util.ThreadSafeMap

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

import java.lang.ref.WeakReference
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingDeque

/**
 * One instance serves one activity; backgroundExecutor runs view-name lookup and click handling
 * off the calling thread.
 */
internal class PopupWindowLifeTrace(
    private val activityInfo: ActivityInfo,
    private val activity: Activity,
    private val keepHistory: Boolean,
    private val backgroundExecutor: Executor
) : DisposableScope by createDisposableScope() {

    /**
     * Bundles hold immutable data that is replaced by copies, so every read-then-put is done
     * inside synchronized(windowBundles), or a click update and the view-name update could
     * overwrite each other.
     */
    private val windowBundles: MutableMap<PopupWindow, PopupWindowTraceBundle> = ThreadSafeMap()
    /**
     * Dismissed popups in the order they were added, filled only when keepHistory is true; a later
     * click moves a record to the tail, so getSortedHistory must sort.
     */
    private val historyWindows: Deque<PopupWindowInfo> = LinkedBlockingDeque()

    /**
     * Serialized so that the monitor callback and background tasks can call onNext concurrently;
     * each emission is a full snapshot, not a change.
     */
    private val showingWinsSubject = PublishSubject.create<List<PopupWindowInfo>>().toSerialized()
    private val dismissedWinsSubject = PublishSubject.create<List<PopupWindowInfo>>().toSerialized()

    private val listener = object : PopupWindowMonitor.Listener {
        override fun show(w: PopupWindowMonitor.Event) {
            val popupWindow = w.popupWindow
            val anchorView = w.anchorView
            val showTime = w.showTime
            // A null anchor gives null here, so such popups are skipped while the decor view has a
            // window token.
            if (anchorView?.windowToken == activity.window.decorView.windowToken) {
                // A repeated show event for an already tracked popup is ignored.
                if (!windowBundles.containsKey(popupWindow)) { // 新增
                    val weakWindow = WeakReference(popupWindow)
                    // With no content view there is nothing to scan, so the popup is not tracked.
                    val contentView = popupWindow.contentView ?: return
                    // Runs later on the content view's handler, so a popup dismissed before it
                    // runs is not tracked.
                    contentView.post {
                        if (!popupWindow.isShowing) return@post
                        val className =
                            if (popupWindow is OriginClassName) popupWindow.getClassName() else popupWindow.javaClass.name
                        // findTime records when this deferred block ran, separately from the
                        // showTime that came with the event.
                        val findTime = SystemClock.uptimeMillis()
                        val label = (popupWindow as? PopupLabelProvider)?.popupLabel()
                        val rootId = activityInfo.rootId
                        // viewName starts empty and is filled in by the background task below; the
                        // show event is reported only after that.
                        val windowInfo =
                            PopupWindowInfo(className, showTime, findTime, "", rootId = rootId, label = label)
                        // Collects the delegates the scanner hands over; they are released on
                        // dismiss or in release().
                        val clickDelegates = LinkedBlockingDeque<ClickDelegate>()
                        val bundle = PopupWindowTraceBundle(
                            windowInfo,
                            clickDelegates,
                            contentView.attachClickScanner(backgroundExecutor, {
                                clickDelegates.add(it)
                            }, {
                                // Scanning continues only while the popup is still referenced and
                                // showing; a collected popup counts as not showing.
                                weakWindow.get()?.isShowing ?: false
                            }, {
                                // Held weakly so the scanner's callbacks don't keep the popup
                                // alive; once it is collected, clicks are dropped.
                                val popupWindowGet = weakWindow.get()
                                if (popupWindowGet == null) return@attachClickScanner
                                backgroundExecutor.execute {
                                    val clickInfo = it.clickInfoOf()
                                    // Reads and replaces the bundle in one locked step; a null
                                    // result means the popup has already left the map.
                                    val oldBundle = synchronized(windowBundles) {
                                        windowBundles[popupWindowGet]?.also { current ->
                                            val oldWindowInfo = current.windowInfo
                                            val newWindowInfo = oldWindowInfo.copy(
                                                clickInfos = oldWindowInfo.clickInfos + clickInfo
                                            )
                                            windowBundles[popupWindowGet] =
                                                current.copy(windowInfo = newWindowInfo)
                                        }
                                    }
                                    if (oldBundle != null) {
                                        showingWinsSubject.onNext(getSortedShowing())
                                        EventReporter.report(activityInfo.popupClickEvent(clickInfo))
                                    } else if (keepHistory) {
                                        val oldWindowInfo =
                                            historyWindows.lastOrNull { record -> record.showTime == showTime }
                                                ?: return@execute
                                        // Remove then add replaces the record with its updated
                                        // copy and moves it to the tail.
                                        historyWindows.remove(oldWindowInfo)
                                        val newWindowInfo = oldWindowInfo.copy(
                                            clickInfos = oldWindowInfo.clickInfos + clickInfo
                                        )
                                        historyWindows.add(newWindowInfo)
                                        dismissedWinsSubject.onNext(getSortedHistory())
                                        EventReporter.report(oldWindowInfo.popupHistoryClickEvent(clickInfo))
                                    }
                                }
                            })
                        )
                        // Stored before the view-name task is queued so that task and any early
                        // click find the bundle.
                        windowBundles[popupWindow] = bundle
                        backgroundExecutor.execute {
                            // 在子线程中获取 viewName
                            val viewName = contentView.viewNameOf()
                            val newWindowInfo = synchronized(windowBundles) {
                                // If the popup was dismissed while viewNameOf ran, the bundle is
                                // gone and no show event is published or reported.
                                val oldBundle = windowBundles[popupWindow] ?: return@execute
                                oldBundle.windowInfo.copy(viewName = viewName).also { info ->
                                    windowBundles[popupWindow] = oldBundle.copy(windowInfo = info)
                                }
                            }
                            showingWinsSubject.onNext(getSortedShowing())
                            EventReporter.report(activityInfo.popupShowEvent(newWindowInfo))
                        }
                    }
                }
            }
        }

        override fun dismiss(w: PopupWindowMonitor.Event) {
            val popupWindow = w.popupWindow
            val anchorView = w.anchorView
            if (anchorView?.windowToken == activity.window.decorView.windowToken) {
                // A popup whose deferred setup never ran is not in the map, so its dismiss is
                // ignored.
                if (windowBundles.containsKey(popupWindow)) { // dismiss
                    // remove returns null if another thread removed the bundle after the
                    // containsKey check, so release and reporting happen at most once per bundle.
                    val bundle = synchronized(windowBundles) { windowBundles.remove(popupWindow) }
                    if (bundle != null) {
                        bundle.clickDelegates.forEach { it.release() }
                        bundle.clickScanListeners.release()
                        // This dismissed record is what gets reported and, with keepHistory,
                        // appended to history.
                        val newWindowInfo = bundle.windowInfo.markDismissed()

                        // Emitted after removal, so the snapshot no longer contains this popup.
                        showingWinsSubject.onNext(getSortedShowing())
                        EventReporter.report(activityInfo.popupDismissEvent(newWindowInfo))
                        if (keepHistory) {
                            historyWindows.add(newWindowInfo)
                            dismissedWinsSubject.onNext(getSortedHistory())
                        }
                    }
                }
            }
        }
    }

    private fun getSortedHistory(): List<PopupWindowInfo> {
        // toList takes a snapshot of the concurrent deque before sorting.
        return historyWindows.toList().sortedWith(ShowTimeSorterForHistory())
    }

    private fun getSortedShowing(): List<PopupWindowInfo> {
        return windowBundles.map { it.value.windowInfo }.sortedWith(ShowTimeSorterForShowing())
    }

    fun dismissedWindows(): Observable<List<PopupWindowInfo>> {
        return dismissedWinsSubject
    }

    fun showingWindows(): Observable<List<PopupWindowInfo>> {
        return showingWinsSubject
    }

    /**
     * Nothing is tracked until the listener is registered here.
     */
    fun start() {
        PopupWindowMonitor.addListener(listener)
    }

    fun stop() {
        release()
    }

    /**
     * Completes both subjects, so if start() were called again afterwards, the streams would emit
     * nothing more.
     */
    fun release() {
        PopupWindowMonitor.removeListener(listener)
        windowBundles.forEach {
            val bundle = it.value
            bundle.clickDelegates.forEach { delegates -> delegates.release() }
            bundle.clickScanListeners.release()
        }
        windowBundles.clear()
        historyWindows.clear()
        showingWinsSubject.onComplete()
        dismissedWinsSubject.onComplete()
        disposables().c()
    }

    /**
     * Both sorters order by showTime ascending; they cast each element to PopupWindowInfo, so they
     * only fit lists of it.
     */
    private class ShowTimeSorterForHistory<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            o1 as PopupWindowInfo
            o2 as PopupWindowInfo
            return compareValues(o1.showTime, o2.showTime)
        }
    }

    private class ShowTimeSorterForShowing<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            o1 as PopupWindowInfo
            o2 as PopupWindowInfo
            return compareValues(o1.showTime, o2.showTime)
        }
    }

    /**
     * Groups a popup's current info with the click resources that must be released when it leaves
     * the map.
     */
    private data class PopupWindowTraceBundle(
        val windowInfo: PopupWindowInfo,
        val clickDelegates: Deque<ClickDelegate>,
        val clickScanListeners: ClickScanRegistration,
    )
}
