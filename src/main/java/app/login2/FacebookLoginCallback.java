/*
 * Maps Facebook login outcomes onto a LoginListener with LoginType.FACEBOOK. Success is reported
 * with the access token string, while both a cancel and an error are reported as a cancel.
 */
package app.login2;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.model.LoginType;

import app.login.LoginListener;

import kotlin.jvm.internal.Intrinsics;

import app.json.JsonUtils;

public final class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    public final LoginListener loginListener;
    public final FragmentActivity activity;

    public FacebookLoginCallback(LoginListener loginListener, FragmentActivity activity) {
        this.loginListener = loginListener;
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        IKLog.d("FbLoginManager", Intrinsics.stringPlus("fb login success, result: ", JsonUtils.toJson(result)), new Object[0]);
        // Only the access token string is passed on; the rest of the result appears only in the
        // log line above.
        this.loginListener.onLoginSuccess(LoginType.FACEBOOK, result.getAccessToken().getToken());
    }

    @Override
    public void onCancel() {
        IKLog.d("FbLoginManager", "fb login cancel", new Object[0]);
        this.loginListener.onLoginCancel(LoginType.FACEBOOK);
    }

    @Override
    public void onError(FacebookException error) {
        Intrinsics.checkNotNullParameter(error, "error");
        IKLog.d("FbLoginManager", Intrinsics.stringPlus("fb login error, result: ", error.getMessage()), new Object[0]);
        error.printStackTrace();
        // The error message is shown to the user in a long toast on the stored activity, because
        // the listener itself only hears a cancel.
        Toast.makeText(this.activity, error.getMessage(), Toast.LENGTH_LONG).show();
        // Errors go to onLoginCancel, so the listener cannot tell a failed login from one the user
        // dismissed.
        this.loginListener.onLoginCancel(LoginType.FACEBOOK);
    }
}
