/*
 * Runs Google sign-in for one host activity and reports the resulting ID token to a LoginCallBack,
 * always tagged as LoginType.PLAY_GAMES. init must run first: it builds options that request an ID
 * token, creates the client, registers a result launcher wrapping SignInContract, and hooks the
 * activity's destruction to drop its references. silentSignIn then checks Play Services, tries a
 * silent sign-in and, if that fails, signs out and launches the interactive flow through the
 * launcher. Both paths end in the same callback, and all state sits in the singleton's fields
 * shared by these calls.
 */
package com.pridalin.core.login

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.quavatro.ingkee.logger.IKLog
import com.pridalin.core.model.LoginType
import com.pridalin.login.LoginCallBack
import com.pridalin.login.R

object GoogleSignManager {

    private lateinit var googleSignInOptions: GoogleSignInOptions

    @SuppressLint("StaticFieldLeak")
    private var googleClient: GoogleSignInClient? = null

    private var signInLauncher: ActivityResultLauncher<String>? = null

    private var loginCallBack: LoginCallBack? = null

    private val apiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()

    /**
     * Each call replaces all stored state. It has to run before the activity reaches STARTED,
     * because registerForActivityResult throws after that point.
     */
    fun init(
        activity: ComponentActivity,
        loginCallBack: LoginCallBack
    ) {
        currentActivity = activity
        this.loginCallBack = loginCallBack
        googleSignInOptions = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(activity.getString(R.string.web_client_token))
            .build()

        // After destruction, silentSignIn logs and returns until init is called again with a live
        // activity.
        activity.lifecycle.addObserver(
            object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun onDestroy() {
                    currentActivity = null
                    googleClient = null
                    signInLauncher = null
                }
            }
        )

        // The client is created before the launcher because the contract captures its signInIntent
        // once, at registration. That intent stays fixed for the launcher's lifetime.
        googleClient = GoogleSignIn.getClient(activity, googleSignInOptions)
        signInLauncher = activity.registerForActivityResult(
            SignInContract(googleClient!!.signInIntent)
        ) { result ->
            if (result.success) {
                loginCallBack.onLoginSuccess(LoginType.PLAY_GAMES, result.token)
            } else {
                loginCallBack.onLoginFailure(LoginType.PLAY_GAMES)
            }
        }
    }

    /**
     * Ignores the launch input and always starts the captured intent.
     */
    class SignInContract(private val signInIntent: Intent) :
        ActivityResultContract<String, LoginResult>() {
        override fun createIntent(context: Context, input: String?): Intent = signInIntent
        override fun parseResult(resultCode: Int, intent: Intent?): LoginResult {
            // The empty defaults mean a result is still produced when parsing throws.
            var tokenId = ""
            var statusMessage = ""
            try {
                // A null intent leaves signInResult null, so the token and the message stay empty.
                val signInResult = intent?.let(Auth.GoogleSignInApi::getSignInResultFromIntent)
                tokenId = signInResult?.signInAccount?.idToken ?: ""
                statusMessage = signInResult?.status?.statusMessage ?: ""
                Log.i("GoogleSignManager", "Google sign in status = ${signInResult?.status}")
            } catch (e: Exception) {
                e.printStackTrace()
                IKLog.i("GoogleSignManager", "Google sign in error : ${e.message}")
            }
            // Success needs both RESULT_OK and a non-empty token. For example, RESULT_OK without
            // an idToken gives success=false, and a cancelled result keeps the status message but
            // drops the token.
            return if (resultCode == RESULT_OK) {
                LoginResult(!TextUtils.isEmpty(tokenId), statusMessage, tokenId)
            } else {
                LoginResult(false, statusMessage, "")
            }
        }
    }

    /**
     * Used for the availability check and for toasts; it is null after the activity is destroyed.
     */
    private var currentActivity: ComponentActivity? = null

    fun silentSignIn() {
        if (googleClient == null) {
            IKLog.d("GoogleSignManager", "必须先初始化 googleClient")
            return
        }
        // With no live activity nothing happens and no callback fires.
        currentActivity?.let { activity ->
            val apiAvailable = getPlayServicesAvailability(activity)
            IKLog.i("GoogleSignManager", "Google login: apiAvailability = $apiAvailable")
            // Any code other than SUCCESS shows a toast containing the numeric code and ends
            // without calling the callback.
            if (apiAvailable != ConnectionResult.SUCCESS) {
                showToast(activity.getString(R.string.toast_play_services_unavailable, apiAvailable))
                return
            }
            // This runs asynchronously, and res.result is read only on success because a failed
            // Task throws on getResult.
            googleClient?.silentSignIn()?.addOnCompleteListener { res ->
                if (res.isSuccessful) {
                    // A null idToken is still reported as a success, with an empty string.
                    loginCallBack?.onLoginSuccess(LoginType.PLAY_GAMES, res.result.idToken ?: "")
                } else {
                    // signOut is not awaited; the interactive intent launches immediately, and its
                    // outcome arrives through the launcher callback registered in init.
                    googleClient?.signOut()
                    signInLauncher?.launch("SignInWithPlayGames")
                }
            }
        }
    }

    /**
     * Returns a ConnectionResult code, where SUCCESS means usable.
     */
    fun getPlayServicesAvailability(context: Context): Int {
        return apiAvailability.isGooglePlayServicesAvailable(context)
    }

    /**
     * Does nothing when no activity is held.
     */
    fun showToast(content: String) {
        currentActivity?.let {
            Toast.makeText(it, content, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * The only effect on completion is a log line; no callback is invoked.
     */
    fun signOut() {
        googleClient?.signOut()?.addOnCompleteListener {
            IKLog.i("GoogleSignManager", "Google logout!")
        }
    }
}
