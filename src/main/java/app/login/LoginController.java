/*
 * Starts third-party sign-in for Facebook or Google and reports through the static listener.
 * Facebook with a live access token succeeds at once; otherwise the SDK login flow is launched.
 * The Google branch needs GoogleSignManager to have set its client and activity first. It checks
 * Play services availability and hands a silent sign-in task to GoogleSignInListener, so its
 * outcome is reported there rather than here.
 */
package app.login;

import android.app.Activity;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.model.LoginType;
import com.vincent.loveselected.loveverse.R;

import app.login2.GoogleSignInListener;
import app.login2.GoogleSignManager;

/**
 * 第三方登录（Facebook / Google）
 **/
public final class LoginController {

    /**
     * Static and may be null, in which case the immediate Facebook success is dropped without
     * notice.
     */
    public static LoginListener listener;

    /**
     * 第三方登录，总入口
     */
    public static void login(FragmentActivity activity, LoginType type) {
        IKLog.i("AppController", "login type=" + type);
        // Only these two types are handled; any other LoginType matches no case and does nothing.
        switch (type) {
            case FACEBOOK: {
                // 检查会话token 是否有效
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                // Only this case skips the login page. The token string is passed to the listener.
                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                if (isLoggedIn) {
                    if (listener != null) {
                        listener.onLoginSuccess(type, accessToken.getToken());
                    }
                } else {
                    // 未登录：拉起 Facebook 登录页. The result comes back through the CallbackManager that
                    // GamesActivity registered; if FacebookActivity can't be started, this throws.
                    LoginManager.getInstance().logInWithReadPermissions(activity, null);
                }
                break;
            }
            case PLAY_GAMES: {
                // googleSignInClient must be set before login. Otherwise this only logs, and no
                // callback fires.
                if (GoogleSignManager.googleSignInClient == null) {
                    IKLog.d("GoogleSignManager", "\u5fc5\u987b\u5148\u521d\u59cb\u5316 googleClient", new Object[0]);
                } else {
                    Activity signActivity = GoogleSignManager.activity;
                    // Without a sign-in activity the branch ends silently, with no toast, no
                    // sign-in and no callback.
                    if (signActivity != null) {
                        // 检查 Google Play 服务是否可用
                        int availability = GoogleSignManager.apiAvailability.isGooglePlayServicesAvailable(signActivity);
                        IKLog.i("GoogleSignManager", "Google login: apiAvailability = " + availability,
                                new Object[0]);
                        // Any result other than 0, which is ConnectionResult.SUCCESS, shows a long
                        // toast whose text includes the numeric code, and sign-in is not
                        // attempted.
                        if (availability != 0) {
                            String message = signActivity.getString(R.string.toast_sign_in_google_unavailable,
                                    Integer.valueOf(availability));
                            // The activity field is read again rather than reusing signActivity,
                            // so the toast goes to whatever activity GoogleSignManager holds at
                            // this moment.
                            ComponentActivity toastActivity = GoogleSignManager.activity;
                            if (toastActivity != null) {
                                Toast.makeText(toastActivity, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            GoogleSignInClient client = GoogleSignManager.googleSignInClient;
                            // The static is checked again because it is read afresh here, after
                            // the earlier check.
                            if (client != null) {
                                // 静默登录，结果交给 GoogleSignInListener
                                client.silentSignIn().addOnCompleteListener(GoogleSignInListener.INSTANCE);
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
