/*
 * Routes a completed Google Play services task to one of two Kotlin callbacks. On success, the
 * success callback receives task.getResult(); on failure, the error callback receives the
 * exception message.
 */
package app.fcm;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.functions.Function1;

/**
 * 获取Fcm Token的监听回调
 *
 * @param success 成功回调
 * @param error 失败回调
 */
public final class TaskSuccessListener implements OnCompleteListener {
    public final Function1 success;
    public final Function1 error;

    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            success.invoke(task.getResult());
        } else {
            Exception exception = task.getException();
            String message;
            // A missing exception or a null message becomes an empty string, so the error callback
            // never receives null.
            if (exception == null || (message = exception.getMessage()) == null) {
                message = "";
            }
            error.invoke(message);
        }
    }

    public TaskSuccessListener(Function1 success, Function1 error) {
        this.success = success;
        this.error = error;
    }

}
