/*
 * Shared completion listener for a Google sign-in task. On success it reports a PLAY_GAMES login
 * through GoogleSignManager.loginCallback; otherwise it signs out and starts the sign-in flow
 * again through GoogleSignManager.signInLauncher.
 */
package app.login2;

import androidx.activity.result.ActivityResultLauncher;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pridalin.core.model.LoginType;

import app.login.LoginListener;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleSignInListener implements OnCompleteListener {
    public static final GoogleSignInListener INSTANCE = new GoogleSignInListener();

    @Override
    public final void onComplete(Task task) {
        Intrinsics.checkNotNullParameter(task, "res");
        if (task.isSuccessful()) {
            LoginListener loginListener = GoogleSignManager.loginCallback;
            // If no listener is registered, the success is dropped silently.
            if (loginListener != null) {
                LoginType googlePlay = LoginType.PLAY_GAMES;
                // The result is cast to GoogleSignInAccount, and a null id token becomes an empty
                // string, so success is still reported without a token.
                String idToken = ((GoogleSignInAccount) task.getResult()).getIdToken();
                if (idToken == null) {
                    idToken = "";
                }

                loginListener.onLoginSuccess(googlePlay, idToken);
            }
        } else {
            GoogleSignInClient signInClient = GoogleSignManager.googleSignInClient;
            if (signInClient != null) {
                // The sign-out task is not awaited; the launcher starts right after it.
                signInClient.signOut();
            }

            ActivityResultLauncher<String> launcher = GoogleSignManager.signInLauncher;
            if (launcher != null) {
                // Both static fields are read at call time, so each step is skipped while
                // GoogleSignManager has not set it.
                launcher.launch("SignInWithPlayGames", null);
            }
        }
    }
}
