/*
 * On cancel, dismisses the dialog first and then passes the controller and its cancelCallback to
 * DialogController.notifyCancelled.
 */
package app.web;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final DialogController controller;

    public DialogCancelListener(DialogController controller) {
        this.controller = controller;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        DialogController.notifyCancelled(controller, controller.cancelCallback);
    }
}
