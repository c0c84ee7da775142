/*
 * Tracks the popup windows shown over one activity and publishes them to subscribers. A listener
 * reacts to popup show and hide events and ignores popups whose anchor is not in this activity's
 * window. A show posts a PopupShowTask that fills one PopupWindowTraceBundle per popup in
 * activeTraces. A hide removes that bundle and undoes its click tracking, then publishes the
 * remaining active popups and, when recordHistory is set, the dismissed ones through serialized
 * subjects. release detaches the listener, tears down every live bundle and completes both
 * subjects.
 */
package app.popup.track;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import app.trace.util.ClickScanListeners;
import app.trace.util.WeakKeyMap;

import com.wellara.behaviortrace.models.ActivityInfo;
import com.wellara.behaviortrace.models.PopupWindowInfo;

import behavior.lifecycle.info.change.LifecycleInfoChangeKt;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

import rx.subscription.DefaultSubscriptionOwner;
import rx.subscription.SubscriptionOwner;

import trace.behavior.ClickTrackingDelegate;
import trace.behavior.EventDispatcher;
import trace.behavior.PopupTracker;

public final class PopupWindowTracer implements SubscriptionOwner {
  /**
   * Per-popup tracking state: the info built at show time, the click delegates to restore on hide,
   * and the scan handle to unregister.
   */
  public static final class PopupWindowTraceBundle {
    public final Deque<ClickTrackingDelegate> clickDelegates;
    public final ClickScanListeners clickScanListeners;
    public final PopupWindowInfo windowInfo;

    // mask bits 1, 2 and 4 take windowInfo, clickDelegates and clickScanListeners from the given bundle
    public static PopupWindowTraceBundle copy(PopupWindowTraceBundle bundle, PopupWindowInfo windowInfo, Deque clickDelegates, ClickScanListeners clickScanListeners, int mask) {
      if ((mask & 1) != 0) {
        windowInfo = bundle.windowInfo;
      }
      if ((mask & 2) != 0) {
        clickDelegates = bundle.clickDelegates;
      }
      if ((mask & 4) != 0) {
        clickScanListeners = bundle.clickScanListeners;
      }
      // Arguments not taken from the bundle must be non-null; with mask 7 all three come from the
      // bundle and the passed values are ignored.
      Intrinsics.checkNotNullParameter(windowInfo, "windowInfo");
      Intrinsics.checkNotNullParameter(clickDelegates, "clickDelegates");
      Intrinsics.checkNotNullParameter(clickScanListeners, "clickScanListeners");
      PopupWindowTraceBundle traceBundle = new PopupWindowTraceBundle(windowInfo, clickDelegates, clickScanListeners);
      return traceBundle;
    }

    public PopupWindowTraceBundle(
      PopupWindowInfo windowInfo,
      Deque<ClickTrackingDelegate> clickDelegates,
      ClickScanListeners clickScanListeners) {
      super();
      Intrinsics.checkNotNullParameter(windowInfo, "windowInfo");
      Intrinsics.checkNotNullParameter(clickDelegates, "clickDelegates");
      Intrinsics.checkNotNullParameter(clickScanListeners, "clickScanListeners");
      this.windowInfo = windowInfo;
      this.clickDelegates = clickDelegates;
      this.clickScanListeners = clickScanListeners;
    }

    @Override
    public boolean equals(Object other) {
      // Two bundles are equal only when windowInfo, clickDelegates and clickScanListeners are each
      // equal by Intrinsics.areEqual.
      boolean r = true;
      if (this != other) {
        if (!(other instanceof PopupWindowTraceBundle)) {
          r = false;
        } else if (!Intrinsics.areEqual(this.windowInfo,
          ((PopupWindowTraceBundle) other).windowInfo)) {
          r = false;
        } else if (!Intrinsics.areEqual(this.clickDelegates,
          ((PopupWindowTraceBundle) other).clickDelegates)) {
          r = false;
        } else if (!Intrinsics.areEqual(this.clickScanListeners,
          ((PopupWindowTraceBundle) other).clickScanListeners)) {
          r = false;
        }
      }
      return r;
    }

    @Override
    public int hashCode() {
      // Combines the field hashes as (windowInfo*31 + clickDelegates)*31 + clickScanListeners;
      // with hashes 1, 2 and 3 this gives (31+2)*31+3 = 1026.
      return this.clickScanListeners.hashCode() + ((this.clickDelegates.hashCode() + (this.windowInfo.hashCode() * 31)) * 31);
    }

    @Override
    public String toString() {
      return "PopupWindowTraceBundle(windowInfo=" + this.windowInfo + ", clickDelegates=" + this.clickDelegates + ", clickScanListeners=" + this.clickScanListeners + ')';
    }
  }

  /**
   * Keys are held weakly through WeakKeyMap, so a popup that has been collected drops out the next
   * time entries are read.
   */
  public final Map<PopupWindow, PopupWindowTraceBundle> activeTraces;
  public final Activity activity;
  public final ActivityInfo activityInfo;
  public final Subject<List<PopupWindowInfo>> activeWindowsSubject;
  public final Executor backgroundExecutor;
  public final SubscriptionOwner binder;
  /**
   * Dismissed popup infos in dismissal order; filled only when recordHistory is true and emptied
   * by release.
   */
  public final Deque<PopupWindowInfo> history;
  public final Subject<List<PopupWindowInfo>> historySubject;
  public final PopupTracker.PopupListener listener;
  public final boolean recordHistory;

  public PopupWindowTracer(ActivityInfo activityInfo,
                    Activity activity,
                    boolean recordHistory,
                    Executor backgroundExecutor) {
    super();
    Intrinsics.checkNotNullParameter(activityInfo, "activityInfo");
    Intrinsics.checkNotNullParameter(activity, "activity");
    Intrinsics.checkNotNullParameter(backgroundExecutor, "backgroundExecutor");
    this.activityInfo = activityInfo;
    this.activity = activity;
    this.recordHistory = recordHistory;
    this.backgroundExecutor = backgroundExecutor;
    this.binder = new DefaultSubscriptionOwner();

    // popups of this activity that are currently shown
    this.activeTraces = new WeakKeyMap<>();

    //pub trace history popups
    this.history = new LinkedBlockingDeque<>();

    // toSerialized lets onNext be called from different threads without emissions overlapping.
    this.activeWindowsSubject = PublishSubject.<List<PopupWindowInfo>>create().toSerialized();

    this.historySubject = PublishSubject.<List<PopupWindowInfo>>create().toSerialized();
    // The listener this tracer offers for popup events; release removes it from
    // PopupTracker.listeners.
    this.listener = new PopupTracker.PopupListener() {
      //无返回值
      @Override
      public void onPopupShown(PopupTracker.PopupWindowAndAnchor obj) {
        Intrinsics.checkNotNullParameter(obj, "w");
        PopupWindow window = obj.popupWindow;
        View anchor = obj.anchorView;
        long showTime = obj.showTime;

        // Only popups anchored in this activity's window pass: the anchor's window token must be
        // the same object as the decor view's token, and a null anchor compares null with that
        // token.
        if ((anchor != null ? anchor.getWindowToken() : null) == activity.getWindow()
          .getDecorView()
          .getWindowToken()) {
          // A popup that already has a bundle is skipped, so a repeated show event neither builds
          // a second bundle nor starts a second scan.
          if (!activeTraces.containsKey(window)) {
            WeakReference weakWindow = new WeakReference<>(window);
            View window2 = window.getContentView();
            // A popup with no content view is not traced.
            if (window2 != null) {
              PopupWindowTracer tracer = PopupWindowTracer.this;
              // The task is deferred through the content view's post queue, and the content view,
              // not the event's anchor, becomes the root the task scans.
              window2.post(
                new PopupShowTask(
                  window,
                  tracer,
                  showTime,
                  window2,
                  weakWindow));
            }
          }
        }
      }

      @Override
      public void onPopupHidden(PopupTracker.PopupWindowAndAnchor obj) {
        Intrinsics.checkNotNullParameter(obj, "w");
        PopupWindow window = obj.popupWindow;
        View anchor = obj.anchorView;
        if ((anchor != null ? anchor.getWindowToken() : null) == activity.getWindow()
          .getDecorView()
          .getWindowToken()) {
          if (activeTraces.containsKey(window)) {
            // Removed before the snapshot below, so the published list already excludes this
            // popup.
            PopupWindowTraceBundle trace = activeTraces.remove(window);
            if (trace != null) {
              // Restoring each delegate and unregistering the idle listener ends click tracking on
              // the dismissed popup's views.
              for (ClickTrackingDelegate object : trace.clickDelegates) {
                object.restoreDelegate();
              }
              trace.clickScanListeners.unregister();
              // The dismissed info serves both as the event payload and as the history entry.
              PopupWindowInfo finishInfo = LifecycleInfoChangeKt.dismissPopupWindow(trace.windowInfo);
              activeWindowsSubject.onNext((snapshotActiveInfos(
                PopupWindowTracer.this)));
              EventDispatcher.dispatchEvent(
                LifecycleInfoChangeKt.popupWindowDismissEvent(PopupWindowTracer.this.activityInfo, finishInfo));

              if (recordHistory) {
                PopupWindowTracer.this.history.add(finishInfo);
                // Publishes the whole history each time, sorted ascending by show time rather than
                // by dismissal order.
                historySubject.onNext(
                  CollectionsKt.sortedWith(PopupWindowTracer.this.history, new ShowTimeComparator<>()));
              }
            }
          }
        }
      }
    };
  }

  /**
   * The listener is removed first, so no new bundles appear while the live ones are torn down;
   * after the subjects complete, later onNext calls deliver nothing.
   */
  public void release() {
    PopupTracker.PopupListener listener = this.listener;
    Intrinsics.checkNotNullParameter(listener, "l");
    PopupTracker.listeners.remove(listener);
    // Unlike onPopupHidden, this loop publishes no dismiss event or info for popups that are still
    // shown.
    for (Map.Entry<PopupWindow, PopupWindowTraceBundle> object : this.activeTraces.entrySet()) {
      PopupWindowTraceBundle trace = object.getValue();
      for (ClickTrackingDelegate clicker : trace.clickDelegates) {
        clicker.restoreDelegate();
      }
      trace.clickScanListeners.unregister();
    }
    this.activeTraces.clear();
    this.history.clear();
    this.activeWindowsSubject.onComplete();
    this.historySubject.onComplete();
    // CompositeDisposable.clear disposes every held subscription while leaving the composite
    // usable.
    getDisposables().clear();
  }

  @Override
  public CompositeDisposable getDisposables() {
    return this.binder.getDisposables();
  }

  @Override
  public <T> void subscribeTo(Observable<T> source) {
    Intrinsics.checkNotNullParameter(source, "<this>");
    this.binder.subscribeTo(source);
  }

  /**
   * Copies the windowInfo of each live bundle and sorts the copies by show time ascending, so
   * popups shown at 200 and 150 come out as [150, 200]; with no active popups the result is an
   * empty list.
   */
  public static final List<PopupWindowInfo> snapshotActiveInfos(PopupWindowTracer popupWindowTracer) {
    Map<PopupWindow, PopupWindowTraceBundle> map = popupWindowTracer.activeTraces;
    ArrayList<PopupWindowInfo> arrayList = new ArrayList<>(map.size());
    for (Map.Entry<PopupWindow, PopupWindowTraceBundle> entry : map.entrySet()) {
      arrayList.add(entry.getValue().windowInfo);
    }

    List<PopupWindowInfo> activeWindowsInfo = CollectionsKt.sortedWith(
      arrayList,
      new ShowTimeComparator<>());
    return activeWindowsInfo;
  }
}
