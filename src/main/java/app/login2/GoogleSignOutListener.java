/*
 * Shared completion listener for a Google sign-out that only writes a log line. It ignores whether
 * the task succeeded, so a failed sign-out logs the same line.
 */
package app.login2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.quavatro.ingkee.logger.IKLog;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleSignOutListener implements OnCompleteListener<Void> {
    public static final GoogleSignOutListener INSTANCE = new GoogleSignOutListener();

    @Override
    public final void onComplete(Task<Void> task) {
        Intrinsics.checkNotNullParameter(task, "it");
        IKLog.i("GoogleSignManager", "Google logout!", new Object[0]);
    }
}
