/*
 * A dialog button listener that handles any click in three steps: it dismisses the dialog when
 * there is one, then runs the callback with a fresh pooled Message when a callback is set, and
 * then passes the dialog and the button index to ASMTracker.trackDialog.
 */
package app.web;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.quavatro.ingkee.autotrack.ASMTracker;
import com.quavatro.ingkee.autotrack.InkeAutoTrackInstrumented;

public class DialogClickListener implements DialogInterface.OnClickListener {
    public final Handler.Callback callback;

    public DialogClickListener(DialogController controller, Handler.Callback callback) {
        this.callback = callback;
    }

    @InkeAutoTrackInstrumented
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.handleMessage(Message.obtain());
        }
        ASMTracker.trackDialog(dialog,which);
    }
}
