/*
 * A loading Dialog whose show clears the decor view padding before the dialog appears; both show
 * and dismiss report to ASMTracker and DialogTracker after the base call.
 */
package app.device.info;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.quavatro.ingkee.autotrack.ASMTracker;
import com.quavatro.ingkee.autotrack.InkeAutoTrackInstrumented;

import trace.behavior.ClassNameProvider;
import trace.behavior.DialogTracker;

/**
 * 自定义loading
 */
public final class LoadingDialog extends Dialog implements ClassNameProvider {

    public LoadingDialog(Context context, int theme, int i) {
        // Bit 2 of i selects the theme: with i = 2 the theme argument is ignored and 0 is passed,
        // while with i = 0 the given theme is used.
        super(context, (i & 2) != 0 ? 0 : theme);
    }

    @Override
    @InkeAutoTrackInstrumented
    public void show() {
        Window window = getWindow();
        // Padding is cleared only when the window and its decor view both exist; otherwise show
        // goes ahead without the change.
        if ((window == null ? null : window.getDecorView()) != null) {
            Window window1 = getWindow();
            View decorView = window1 == null ? null : window1.getDecorView();
            if (decorView != null) {
                decorView.setPadding(0, 0, 0, 0);
            }
        }
        super.show();
        ASMTracker.trackDialogShow(this);
        DialogTracker.onDialogShown(this);
    }

    @Override
    @InkeAutoTrackInstrumented
    public void dismiss() {
        super.dismiss();
        ASMTracker.trackDialogDismiss(this);
        DialogTracker.onDialogDismissed(this);
    }

    @Override
    public String getClassName() {
        // Returns a fixed name built from a char array, not the runtime class name.
        return new String(new char[]{
                'c', 'o', 'm', '.', 't', 'r', 'a', 'f', 'f', 'e', 'e', '.', 'l', 'o', 'v', 'e', 't', 'i', 'g', 'r', 'e', 's', 's', 'e', '.', 'v', 'e', 'r',
                's', 'e', '.', 'K', 's', 'L', 'o', 'a', 'd', 'i', 'n', 'g', 'D', 'i', 'a', 'l', 'o', 'g'
        });
    }
}
