/*
 * Tracks the dialogs shown over one activity and publishes them as lists sorted by show time. The
 * dialogListener built in the constructor gets show and dismiss callbacks. On show it posts a
 * DialogShowRunnable to the decor view, which fills dialogMap with a DialogTraceBundle. On dismiss
 * it removes that bundle, restores its click delegates, unregisters its scan, optionally appends
 * to dismissedDialogs, and then emits the updated lists and a dismiss event. dispose() removes the
 * listener from DialogTracker.listeners, tears down every remaining bundle and completes both
 * subjects, so nothing is emitted after it.
 */
package app.trace.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.wellara.behaviortrace.models.ActivityInfo;
import com.wellara.behaviortrace.models.DialogInfo;

import trace.behavior.ClickTrackingDelegate;
import trace.behavior.DialogTracker;
import trace.behavior.EventDispatcher;

import app.trace.util.ClickScanListeners;
import app.trace.util.WeakKeyMap;

import behavior.lifecycle.info.change.LifecycleInfoChangeKt;

import rx.subscription.DefaultSubscriptionOwner;
import rx.subscription.SubscriptionOwner;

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

public final class DialogTraceManager implements SubscriptionOwner {
    /**
     * Supplies the root id stamped on each DialogInfo and is passed along with each dismiss event.
     */
    public final ActivityInfo activityInfo;
    /**
     * Its window manager is compared with each dialog's window service to decide whether the
     * dialog belongs to this activity.
     */
    public final Activity activity;

    // When set, dismissed dialogs are kept and published as a history
    public final boolean recordHistory;

    /**
     * Runs a DialogTextRunnable after each dialog is registered.
     */
    public final Executor executor;

    /**
     * Holds the disposables that getDisposables and subscribeTo delegate to; dispose() clears
     * them.
     */
    public final SubscriptionOwner subscriptionOwner = new DefaultSubscriptionOwner();

    /**
     * Dialogs currently traced, each mapped to its record and click hooks: written by
     * DialogShowRunnable, removed on dismiss, cleared on dispose.
     */
    public final Map<Dialog, DialogTraceBundle> dialogMap = new WeakKeyMap<>();

    /**
     * Grows only when recordHistory is set, and is emitted sorted by show time on each such
     * dismiss.
     */
    public final Deque<DialogInfo> dismissedDialogs = new LinkedBlockingDeque<>();

    /**
     * Gets the current showing list, sorted by show time, after each dismiss.
     */
    public final Subject<List<DialogInfo>> showingDialogsSubject;

    /**
     * Gets the whole dismissed history, freshly sorted, after each recorded dismiss.
     */
    public final Subject<List<DialogInfo>> dismissedDialogsSubject;

    /**
     * Kept as one instance so dispose can remove that same object from DialogTracker.listeners.
     */
    public final DialogTracker.DialogListener dialogListener;

    /**
     * Per-dialog state that dismiss and dispose need: the record to publish, the delegates to
     * restore and the scan to unregister.
     */
    public static final class DialogTraceBundle {
        public final DialogInfo dialogInfo;
        public final Deque<ClickTrackingDelegate> clickDelegates;
        public final ClickScanListeners clickScanListeners;

        /**
         * Each set mask bit takes that field from dialogTraceBundle. For example, mask 7 yields a
         * bundle with the same three fields. With a bit clear, that field's argument is used
         * instead.
         */
        public static DialogTraceBundle copy(DialogTraceBundle dialogTraceBundle, DialogInfo dialogInfo, Deque deque, ClickScanListeners clickScanListeners, int mask) {
            DialogInfo copiedInfo;
            Deque<ClickTrackingDelegate> copiedDelegates;
            ClickScanListeners copiedListeners;
            if ((mask & 1) != 0) {
                copiedInfo = dialogTraceBundle.dialogInfo;
            } else {
                copiedInfo = dialogInfo;
            }
            if ((mask & 2) != 0) {
                copiedDelegates = dialogTraceBundle.clickDelegates;
            } else {
                copiedDelegates = deque;
            }
            if ((mask & 4) != 0) {
                copiedListeners = dialogTraceBundle.clickScanListeners;
            } else {
                copiedListeners = clickScanListeners;
            }
            // The null checks run on the chosen values, so a null argument is accepted when its
            // mask bit is set and the field comes from the source bundle.
            Intrinsics.checkNotNullParameter(copiedInfo, "dialogInfo");
            Intrinsics.checkNotNullParameter(copiedDelegates, "clickDelegates");
            Intrinsics.checkNotNullParameter(copiedListeners, "clickScanListeners");
            return new DialogTraceBundle(copiedInfo, copiedDelegates, copiedListeners);
        }

        public DialogTraceBundle(DialogInfo dialogInfo, Deque<ClickTrackingDelegate> deque, ClickScanListeners clickScanListeners) {
            Intrinsics.checkNotNullParameter(dialogInfo, "dialogInfo");
            Intrinsics.checkNotNullParameter(deque, "clickDelegates");
            Intrinsics.checkNotNullParameter(clickScanListeners, "clickScanListeners");
            this.dialogInfo = dialogInfo;
            this.clickDelegates = deque;
            this.clickScanListeners = clickScanListeners;
        }

        @Override
        public int hashCode() {
            // Combines the hashes as ((info * 31) + delegates) * 31 + listeners, the same three
            // fields that equals compares.
            return this.clickScanListeners.hashCode() + ((this.clickDelegates.hashCode() + (this.dialogInfo.hashCode() * 31)) * 31);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder("DialogTraceBundle(dialogInfo=");
            builder.append(this.dialogInfo);
            builder.append(", clickDelegates=");
            builder.append(this.clickDelegates);
            builder.append(", clickScanListeners=");
            builder.append(this.clickScanListeners);
            builder.append(')');
            return builder.toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof DialogTraceBundle)) {
                return false;
            }
            DialogTraceBundle dialogTraceBundle = (DialogTraceBundle) obj;
            // Two bundles are equal only when all three fields are equal by equals; dialogMap
            // itself is keyed by Dialog, not by bundle.
            return Intrinsics.areEqual(this.dialogInfo, dialogTraceBundle.dialogInfo) && Intrinsics.areEqual(this.clickDelegates, dialogTraceBundle.clickDelegates) && Intrinsics.areEqual(this.clickScanListeners, dialogTraceBundle.clickScanListeners);
        }
    }

    public DialogTraceManager(ActivityInfo activityInfo, Activity activity, boolean recordHistory, Executor executor) {
        Intrinsics.checkNotNullParameter(activityInfo, "activityInfo");
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(executor, "backgroundExecutor");
        this.activityInfo = activityInfo;
        this.activity = activity;
        this.recordHistory = recordHistory;
        this.executor = executor;
        // toSerialized makes onNext calls from different threads reach subscribers one at a time,
        // as the Observable contract requires.
        this.showingDialogsSubject = PublishSubject.<List<DialogInfo>>create().toSerialized();
        this.dismissedDialogsSubject = PublishSubject.<List<DialogInfo>>create().toSerialized();
        // Only dialogs that belong to this activity's window are traced
        this.dialogListener = new DialogTracker.DialogListener() {
            @Override
            public void dismiss(Dialog dialog) {
                Intrinsics.checkNotNullParameter(dialog, "d");
                // The containsKey test skips any dialog that was never registered, including one
                // whose posted runnable has not run yet.
                if (dialog.getContext().getSystemService("window") == DialogTraceManager.this.activity.getWindowManager()
                        && DialogTraceManager.this.dialogMap.containsKey(dialog)) {
                    // remove hands back the bundle to tear down; a null result skips all the work
                    // below, including the events.
                    DialogTraceBundle bundle = DialogTraceManager.this.dialogMap.remove(dialog);
                    if (bundle != null) {
                        // dismissDialog derives the dismissed form of the record; that derived
                        // copy, not the stored one, goes into history and the event.
                        DialogInfo info = LifecycleInfoChangeKt.dismissDialog(bundle.dialogInfo);
                        // Restoring each delegate and unregistering the scan undo the hooks
                        // DialogShowRunnable installed on the dialog's views.
                        for (ClickTrackingDelegate delegate : bundle.clickDelegates) {
                            delegate.restoreDelegate();
                        }
                        bundle.clickScanListeners.unregister();
                        DialogTraceManager manager = DialogTraceManager.this;
                        if (manager.recordHistory) {
                            manager.dismissedDialogs.add(info);
                            // Each dismiss emits a newly sorted copy of the full history; for
                            // example, dismissing dialogs shown at 200 and then 100 emits [200]
                            // and then [100, 200].
                            manager.dismissedDialogsSubject.onNext(CollectionsKt.sortedWith(manager.dismissedDialogs, new DialogShowTimeComparator<>()));
                        }
                        // Rebuilt from dialogMap after the removal, so the emitted list no longer
                        // holds this dialog.
                        manager.showingDialogsSubject.onNext(DialogTraceManager.sortedDialogInfos(manager));
                        EventDispatcher.dispatchEvent(LifecycleInfoChangeKt.dialogDismissEvent(manager.activityInfo, info));
                    }
                }
            }

            @Override
            public void show(Dialog dialog, long showTime) {
                Intrinsics.checkNotNullParameter(dialog, "d");
                // The negated containsKey test keeps an already registered dialog from being
                // hooked twice.
                if (dialog.getContext().getSystemService("window") == DialogTraceManager.this.activity.getWindowManager()
                        && !DialogTraceManager.this.dialogMap.containsKey(dialog)) {
                    // The weak reference is what gets passed on to the scan check, the click
                    // listener and the text runnable.
                    WeakReference reference = new WeakReference<>(dialog);
                    Window window = dialog.getWindow();
                    // Without a window or decor view nothing is posted, so the dialog never enters
                    // dialogMap and its dismiss is ignored.
                    if (window != null) {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            // Posting defers registration until the decor view's queue runs the
                            // runnable, after this callback has returned.
                            decorView.post(new DialogShowRunnable(dialog, DialogTraceManager.this, showTime, decorView, reference));
                        }
                    }
                }
            }
        };
    }

    /**
     * Collects the DialogInfo of every bundle in dialogMap and sorts them ascending by show time;
     * an empty map yields an empty list.
     */
    public static final List<DialogInfo> sortedDialogInfos(DialogTraceManager dialogTraceManager) {
        Map<Dialog, DialogTraceBundle> map = dialogTraceManager.dialogMap;
        ArrayList<DialogInfo> arrayList = new ArrayList<>(map.size());
        for (Map.Entry<Dialog, DialogTraceBundle> entry : map.entrySet()) {
            arrayList.add(((DialogTraceBundle) entry.getValue()).dialogInfo);
        }
        return CollectionsKt.sortedWith(arrayList, new DialogShowTimeComparator<>());
    }

    public void dispose() {
        DialogTracker.DialogListener dialogListener = this.dialogListener;
        Intrinsics.checkNotNullParameter(dialogListener, "l");
        // The listener is removed before teardown; the loop then repeats dismiss's undo steps for
        // every dialog still registered, but emits no lists or events.
        DialogTracker.listeners.remove(dialogListener);
        for (DialogTraceBundle dialogTraceBundle : this.dialogMap.values()) {
            for (ClickTrackingDelegate delegate : dialogTraceBundle.clickDelegates) {
                delegate.restoreDelegate();
            }
            dialogTraceBundle.clickScanListeners.unregister();
        }
        this.dialogMap.clear();
        this.dismissedDialogs.clear();
        // Once completed, RxJava subjects ignore later onNext calls, so the lists are no longer
        // published after dispose.
        this.showingDialogsSubject.onComplete();
        this.dismissedDialogsSubject.onComplete();
        // Clearing the shared CompositeDisposable disposes everything it holds.
        getDisposables().clear();
    }

    @Override
    public CompositeDisposable getDisposables() {
        return this.subscriptionOwner.getDisposables();
    }

    @Override
    public <T> void subscribeTo(Observable<T> observable) {
        // The observable is null-checked and then handed to the shared subscriptionOwner.
        Intrinsics.checkNotNullParameter(observable, "<this>");
        this.subscriptionOwner.subscribeTo(observable);
    }
}
