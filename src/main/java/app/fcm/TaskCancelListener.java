/*
 * Reports a cancelled Google Play services task to the Kotlin error callback with the fixed
 * message "Get Fcm token canceled.".
 */
package app.fcm;

import com.google.android.gms.tasks.OnCanceledListener;

import kotlin.jvm.functions.Function1;

/**
 * 获取Fcm Token取消的监听回调
 *
 * @param error 取消回调
 */
public final class TaskCancelListener implements OnCanceledListener {
    public final Function1 error;

    @Override
    public final void onCanceled() {
        error.invoke("Get Fcm token canceled.");
    }

    public TaskCancelListener(Function1 error) {
        this.error = error;
    }

}
