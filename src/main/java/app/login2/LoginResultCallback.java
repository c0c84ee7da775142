/*
 * Passes a LoginResult from an activity result to a LoginListener as a PLAY_GAMES login: a success
 * goes on with its token, and anything else is reported as a cancel.
 */
package app.login2;

import androidx.activity.result.ActivityResultCallback;

import com.pridalin.core.login.LoginResult;
import com.pridalin.core.model.LoginType;

import app.login.LoginListener;

import kotlin.jvm.internal.Intrinsics;

public final class LoginResultCallback implements ActivityResultCallback<LoginResult> {
    public final LoginListener loginCallback;

    public LoginResultCallback(LoginListener loginCallback) {
        this.loginCallback = loginCallback;
    }

    @Override
    public final void onActivityResult(LoginResult result) {
        LoginListener loginCallback = this.loginCallback;
        Intrinsics.checkNotNullParameter(loginCallback, "$loginCallBack");
        // result itself is not null-checked, so a null result throws here. Failures and user
        // cancels both reach onLoginCancel.
        if (result.getSuccess()) {
            loginCallback.onLoginSuccess(LoginType.PLAY_GAMES, result.getToken());
        } else {
            loginCallback.onLoginCancel(LoginType.PLAY_GAMES);
        }
    }
}
