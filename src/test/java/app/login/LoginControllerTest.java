/*
 * Drives LoginController.login against the Facebook and Google sign-in SDKs inside a Robolectric
 * FragmentActivity. Every outcome is captured in results as "type:token" or "type:cancel". setUp
 * has to run in order: it starts the Facebook SDK with background work suppressed and no current
 * token, creates the activity, fills the static LoginController and GoogleSignManager fields, and
 * registers the result launcher, all before the activity is started and resumed. The tests then
 * read started intents and toasts through Robolectric shadows and feed activity results back to
 * reach the registered callback.
 */
package app.login;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.pridalin.core.model.LoginType;
import com.vincent.loveselected.loveverse.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.login2.GoogleSignManager;
import app.login2.GoogleSignOutListener;
import app.login2.LoginResultCallback;

/** Login and logout as the engine's commands run them, wired as GamesActivity.onCreate wires them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginControllerTest {
    /** Stands where GamesActivity's LoginResultReporter (→ engine OnLoginResult) would be. */
    private final List<String> results = new ArrayList<>();
    /**
     * Records each success as type name plus token and each cancel as type name plus ":cancel", so
     * one list assertion checks the whole sequence and its order.
     */
    private final LoginListener reporter = new LoginListener() {
        public void onLoginSuccess(LoginType type, String token) { results.add(type.getType() + ":" + token); }
        public void onLoginCancel(LoginType type) { results.add(type.getType() + ":cancel"); }
    };
    private FragmentActivity activity;

    @Before
    public void setUp() {
        // The SDK's own start-up, kept off the network: background work dropped, events never flushed.
        FacebookSdk.setExecutor(r -> { });
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        FacebookSdk.setApplicationId("1");
        FacebookSdk.setClientToken("client");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // Clears any token or account an earlier test left, since both are static state.
        AccessToken.setCurrentAccessToken(null);
        GoogleSignIn.account = null;

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        activity = controller.get();
        // LoginController and GoogleSignManager are wired through static fields, so every test
        // rebinds them to this activity and reporter.
        LoginController.listener = reporter;
        GoogleSignManager.activity = activity;
        GoogleSignManager.loginCallback = reporter;
        // The id-token request uses the app's google_request_id_token string resource.
        GoogleSignManager.signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.google_request_id_token)).build();
        GoogleSignManager.googleSignInClient = GoogleSignIn.getClient(activity, GoogleSignManager.signInOptions);
        // Registered while the activity is only created, because AndroidX rejects
        // registerForActivityResult once an activity is STARTED. That is why start().resume()
        // comes after it.
        GoogleSignManager.signInLauncher = activity.registerForActivityResult(
                new GoogleSignManager.SignInContract(GoogleSignManager.googleSignInClient.getSignInIntent()),
                new LoginResultCallback(reporter));
        controller.start().resume();
    }

    /**
     * Robolectric's package manager starts empty, so Google sign-in finds no Play services until
     * this installs a package under that name.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
    }

    @Test
    public void facebookOpensTheLoginScreenUnlessAValidTokenIsReportedAtOnce() {
        // No token is set, so Facebook login must start FacebookActivity for a result, and nothing
        // is reported yet.
        LoginController.login(activity, LoginType.Companion.fromType("Facebook"));
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(asList(), results);

        // With a current token, login reports that token at once and starts no activity.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1", "user", null, null, null, null, null, null, null));
        LoginController.login(activity, LoginType.FACEBOOK);
        assertEquals(asList("Facebook:fb-token"), results);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void googleNeedsPlayServicesThenFallsBackFromSilentToInteractiveSignIn() {
        LoginController.login(activity, LoginType.Companion.fromType("PlayGames"));
        // Without the Play services package, the attempt ends in a toast carrying a status code
        // and starts nothing.
        assertEquals("Google sign-in is unavailable (1)", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        installPlayServices();
        LoginController.login(activity, LoginType.PLAY_GAMES);
        // No account is signed in, so the sign-in intent is started. Feeding RESULT_OK with an
        // idToken extra back through the shadow reaches the registered LoginResultCallback.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("idToken", "g-token"));
        // The next attempt again starts the sign-in activity, and a RESULT_CANCELED with no data
        // is reported as a cancel.
        LoginController.login(activity, LoginType.PLAY_GAMES);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(asList("PlayGames:g-token", "PlayGames:cancel"), results);
    }

    @Test
    public void logoutSignsOutSoTheNextLoginAsksAgain() {
        installPlayServices();
        GoogleSignIn.account = new GoogleSignInAccount("g-token");
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "1", "user", null, null, null, null, null, null, null));
        // With a signed-in account and a current token, both providers report immediately without
        // starting any activity.
        LoginController.login(activity, LoginType.PLAY_GAMES);
        LoginController.login(activity, LoginType.FACEBOOK);
        assertEquals(asList("PlayGames:g-token", "Facebook:fb-token"), results);

        // The logout command's provider step, as OnVoidCallAction runs it (its fan-out: EngineLinkTest).
        GoogleSignManager.googleSignInClient.signOut().addOnCompleteListener(GoogleSignOutListener.INSTANCE);
        // Clears Facebook's current token, so the next Facebook login has nothing to report.
        LoginManager.getInstance().logOut();
        LoginController.login(activity, LoginType.PLAY_GAMES);
        // After sign-out, the Google path starts the interactive sign-in again, matched here by
        // the intent action.
        assertEquals(GoogleSignManager.googleSignInClient.getSignInIntent().getAction(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        LoginController.login(activity, LoginType.FACEBOOK);
        // Still only the two results from before logout, so neither login after it reported
        // anything.
        assertEquals(2, results.size());
        assertEquals(FacebookActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
