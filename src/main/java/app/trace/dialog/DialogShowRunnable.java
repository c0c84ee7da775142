/*
 * Builds the tracking record for one dialog after DialogTraceManager's show callback posts this
 * runnable to the dialog's decor view. run() gathers the class name, optional label and the
 * activity's root id into a DialogInfo. It starts a click scan whose reported delegates collect in
 * a deque, and stores the three together in the manager's dialogMap under the dialog. It then
 * queues DialogTextRunnable on the manager's executor. The manager's dismiss and dispose paths
 * later read that same bundle to restore the delegates and unregister the scan.
 */
package app.trace.dialog;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;

import com.wellara.behaviortrace.models.DialogInfo;
import com.wellara.behaviortrace.utils.ViewUtilsKt;

import app.trace.util.ClickScanListeners;

import trace.behavior.ClassNameProvider;
import trace.behavior.LabelProvider;
import trace.behavior.ClickTrackingDelegate;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Runs on the dialog's decor view once it is shown: records the dialog and hooks click listeners of its views.
 */
public final class DialogShowRunnable implements Runnable {
    public final Dialog dialog;
    public final DialogTraceManager manager;
    /**
     * Show time received by the show callback; it becomes the DialogInfo show time and is also
     * given to DialogClickListener.
     */
    public final long showTime;
    public final View decorView;
    /**
     * Passed on to the scan check, the click listener and the text runnable, which therefore see
     * null once the dialog has been collected.
     */
    public final WeakReference dialogWeak;

    public DialogShowRunnable(Dialog dialog, DialogTraceManager manager, long showTime, View decorView, WeakReference dialogWeak) {
        this.dialog = dialog;
        this.manager = manager;
        this.showTime = showTime;
        this.decorView = decorView;
        this.dialogWeak = dialogWeak;
    }

    @Override
    public final void run() {
        LabelProvider labelProvider;
        String label;
        Dialog dialog = this.dialog;
        DialogTraceManager dialogTraceManager = this.manager;
        long showTime = this.showTime;
        View view = this.decorView;
        WeakReference weakReference = this.dialogWeak;
        // Every captured value is checked non-null before use; a null one throws here and nothing
        // is registered.
        Intrinsics.checkNotNullParameter(dialog, "$d");
        Intrinsics.checkNotNullParameter(dialogTraceManager, "this$0");
        Intrinsics.checkNotNullParameter(view, "$this_apply");
        Intrinsics.checkNotNullParameter(weakReference, "$dialogWeak");
        // A ClassNameProvider dialog reports its own name; any other dialog falls back to its
        // runtime class name.
        String className = dialog instanceof ClassNameProvider ? ((ClassNameProvider) dialog).getClassName() : dialog.getClass().getName();
        // Read when the posted runnable actually runs, so it is a separate reading from showTime,
        // which came from the show callback.
        long uptimeMillis = SystemClock.uptimeMillis();
        if (dialog instanceof LabelProvider) {
            labelProvider = (LabelProvider) dialog;
        } else {
            labelProvider = null;
        }
        // The label stays null unless the dialog implements LabelProvider.
        if (labelProvider == null) {
            label = null;
        } else {
            label = labelProvider.getLabel();
        }
        long rootId = dialogTraceManager.activityInfo.getRootId();
        Intrinsics.checkNotNullExpressionValue(className, "if (d is OriginClassName) d.getClassName() else d::class.java.name");
        // The empty string, -1, 0 and empty list are the starting values for the remaining fields;
        // dismiss later derives its record from this one through dismissDialog.
        DialogInfo dialogInfo = new DialogInfo(className, showTime, uptimeMillis, "", -1L, 0L, Collections.emptyList(), rootId, label);
        // A blocking deque, so the scan can add delegates while dismiss or dispose iterate them to
        // call restoreDelegate on each.
        LinkedBlockingDeque<ClickTrackingDelegate> linkedBlockingDeque = new LinkedBlockingDeque<>();
        ClickScanListeners clickScanListeners = ViewUtilsKt.childrenClick(view, delegate -> {
            // Each delegate the scan reports is kept here so restoreDelegate can be called on it
            // when the dialog goes away.
            linkedBlockingDeque.add(delegate);
            return Unit.INSTANCE;
        }, () -> {
            // The scan goes on only while the dialog is still reachable and showing.
            Dialog shown = (Dialog) weakReference.get();
            return shown != null && shown.isShowing();
        }, new DialogClickListener(weakReference, dialogTraceManager, showTime));
        // Once stored, the manager's show callback skips this dialog and its dismiss callback can
        // find and tear down the bundle.
        dialogTraceManager.dialogMap.put(dialog, new DialogTraceManager.DialogTraceBundle(dialogInfo, linkedBlockingDeque, clickScanListeners));
        // Queued after the bundle is stored, so by the time the executor runs it the dialog
        // already has its dialogMap entry.
        dialogTraceManager.executor.execute(new DialogTextRunnable(weakReference, dialogTraceManager, view));
    }
}
