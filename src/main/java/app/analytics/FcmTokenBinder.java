/*
 * Gets the Firebase messaging token and hands it to bind callbacks for the current user, but only
 * when the user id is positive. Otherwise it logs the invalid id and does nothing else. A single
 * shared instance runs the job.
 */
package app.analytics;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.lovetigresse.common.UserManager;
import com.pridalin.lovetigresse.verse.components.BindFcmTokenErrorLambda;
import com.pridalin.lovetigresse.verse.components.BindFcmTokenLambda;

import app.fcm.TaskCancelListener;
import app.fcm.TaskSuccessListener;

import kotlin.jvm.internal.Intrinsics;

public final class FcmTokenBinder implements Runnable {

    public static final FcmTokenBinder INSTANCE;

    @Override
    public final  void run()  {
        int uid   = UserManager.getUserInfo().uid;
        // A uid of 0 or below skips the token request; for example, 0 logs "uid invalid: 0".
        if (uid > 0) {
            BindFcmTokenLambda success = new BindFcmTokenLambda(uid);
            BindFcmTokenErrorLambda error = new BindFcmTokenErrorLambda(uid);
            Intrinsics.checkNotNullParameter(success, "success");
            Intrinsics.checkNotNullParameter(error, "error");

            // Cancellation goes only to the error callback; the complete listener receives both
            // callbacks and handles success or failure.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCanceledListener(new TaskCancelListener(error))
                    .addOnCompleteListener(new TaskSuccessListener(success, error));
            return;
        }
         String message =  "Bind fcm token error, uid invalid: " + uid;
        IKLog.e("LV_FCM", message, new Object[0]);
    }

    static {
        // Created once in the static initializer and shared through INSTANCE.
        FcmTokenBinder binder = new FcmTokenBinder();
        INSTANCE = binder;
    }
}
