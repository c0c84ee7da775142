/*
 * Holds the static state shared by the Google sign-in classes: the activity, the launcher, the
 * sign-in client and options, the login listener, and a GoogleApiAvailability fetched once at
 * class load. GoogleSignInListener reads the client, the launcher and the listener from here.
 * SignInContract wraps a ready-made sign-in intent and turns the activity result into a
 * LoginResult holding a success flag, a status message and an id token, the type
 * LoginResultCallback consumes.
 */
package app.login2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.login.LoginResult;

import app.login.LoginListener;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleSignManager {

    public static final GoogleSignManager instance = null;
    public static ComponentActivity activity;
    public static ActivityResultLauncher<String> signInLauncher;
    @SuppressLint({"StaticFieldLeak"})
    public static GoogleSignInClient googleSignInClient;
    public static GoogleSignInOptions signInOptions;
    /**
     * Read by GoogleSignInListener when a sign-in task completes; while it is null, successes are
     * dropped.
     */
    public static LoginListener loginCallback;
    public static final GoogleApiAvailability apiAvailability;

    static {
        // Fetched once when the class loads; the check throws if the singleton comes back null.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        Intrinsics.checkNotNullExpressionValue(availability, "getInstance()");
        apiAvailability = availability;
    }

    public static final class SignInContract extends ActivityResultContract<String, LoginResult> {
        /**
         * Returned as is for every launch; the contract never builds its own intent.
         */
        public final Intent signInIntent;

        public SignInContract(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "signInIntent");
            this.signInIntent = intent;
        }

        @Override
        public Intent createIntent(Context context, String str) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Both the context and the string input are ignored, so every launch opens the same
            // stored intent.
            return this.signInIntent;
        }

        @Override
        public LoginResult parseResult(int i, Intent intent) {
            String idToken = "";
            String message = "";
            try {
                // A null intent leaves the token and message empty instead of throwing.
                GoogleSignInResult signInResult = intent == null ? null : Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                if (signInResult != null) {
                    GoogleSignInAccount googleSignInAccount = signInResult.getSignInAccount();
                    // A missing account and a null id token both leave idToken as the empty
                    // string.
                    if (googleSignInAccount != null && (idToken = googleSignInAccount.getIdToken()) == null) {
                        idToken = "";
                    }
                    Status status = signInResult.getStatus();
                    // The status message follows the same pattern: it stays empty when there is no
                    // status or no message text.
                    if (status != null && (message = status.getStatusMessage()) == null) {
                        message = "";
                    }
                }
                // Logs the status text, or null when there is no result or no status.
                Log.i("GoogleSignManager", Intrinsics.stringPlus("Google sign in status = ", signInResult == null || signInResult.getStatus() == null ? null : signInResult.getStatus().toString()));
            } catch (Exception e) {
                e.printStackTrace();
                IKLog.i("GoogleSignManager", Intrinsics.stringPlus("Google sign in error : ", e.getMessage()), new Object[0]);
            }
            // Success needs both RESULT_OK and a non-empty token, so an OK result with no id token
            // yields success false.
            if (i == Activity.RESULT_OK) {
                boolean hasGrantToken = true ^ TextUtils.isEmpty(idToken);
                return new LoginResult(hasGrantToken, message, idToken);
            }
            // Any other result code keeps the status message but drops the token. For example, a
            // cancel with message text gives success false, that text and an empty token.
            return new LoginResult(false, message, "");
        }
    }
}
