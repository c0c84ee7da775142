package app.login;

import android.accounts.Account;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.CodeChallengeMethod;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginTargetApp;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.quavatro.ingkee.logger.IKLog;
import com.pridalin.core.model.LoginType;
import com.vincent.loveselected.loveverse.R;

import e.m.b.o_2;

import f.c.t;
import f.c.u0.a0;
import f.c.u0.e0;
import f.c.u0.x;
import f.c.u0.z;
import f.f.b.d.c.a.d.d.j_2;
import f.f.b.d.c.a.d.d.p;
import f.f.b.d.c.a.d.d.q;
import f.f.b.d.c.a.d.i_2;
import f.f.b.d.f.k.c;
import f.f.b.d.f.k.j.d_2;
import f.f.b.d.f.k.j.l_2;
import f.f.b.d.f.k.m_2;
import f.f.b.d.f.l.g0;
import f.f.b.d.f.l.h0;
import f.f.b.d.n.c0;
import f.f.b.d.n.h_2;
import app.login2.GoogleSignManager;
import app.platform.thirdparty.signin.SilentSignInListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方登录（Facebook / Google）
 **/
public final class LoginController {

    /**
     * May be null; an already-valid Facebook token is then dropped without telling anyone. The
     * Google branch never calls it.
     */
    public static LoginListener listener;

    /**
     * 第三方登录，总入口
     */
    public static void login(o_2 activity, LoginType type) {
        IKLog.i("AppController", "login type=" + type);
        // Branches on the enum's declaration order: ordinal 0 runs the Facebook flow and 1 the
        // Google flow. Reordering LoginType constants swaps the flows, and any other ordinal does
        // nothing.
        switch (type.ordinal()) {
            case 0: {
                // 检查会话token 是否有效
                t accessToken = t.b();
                // Only this case skips the login page. The token's e field is passed to the
                // listener as the token string.
                boolean isLoggedIn = accessToken != null && !accessToken.d();
                if (isLoggedIn) {
                    if (listener != null) {
                        listener.onLoginSuccess(type, accessToken.e);
                    }
                } else {
                    // 未登录：拉起 Facebook 登录页
                    a0 loginManager = a0.f_4.a();
                    x loginConfig = new x(null, null, 2);
                    Log.w(a0.h,
                            "You're calling logging in Facebook with an activity supports androidx activity result APIs. Please follow our document to upgrade to new APIs to avoid overriding onActivityResult().");
                    // S256 is tried first. If hashing throws, the request falls back to PLAIN,
                    // where the challenge is the verifier itself. The challenge and its method
                    // must stay paired, since both go into the request.
                    CodeChallengeMethod codeChallengeMethod = CodeChallengeMethod.S256;
                    String codeChallenge;
                    try {
                        codeChallenge = e0.a(loginConfig.c, codeChallengeMethod);
                    } catch (FacebookException exception) {
                        codeChallengeMethod = CodeChallengeMethod.PLAIN;
                        codeChallenge = loginConfig.c;
                    }
                    LoginBehavior loginBehavior = loginManager.a_4;
                    Set permissions = i.n.i_2.Q(loginConfig.a_4);
                    DefaultAudience defaultAudience = loginManager.b_3;
                    String authType = loginManager.d;
                    String applicationId = f.c.c0.b();
                    // A fresh random id for each attempt, later read back as the auth logger id.
                    String authId = UUID.randomUUID().toString();
                    LoginTargetApp targetApp = loginManager.e_3;
                    String nonce = loginConfig.b;
                    String codeVerifier = loginConfig.c;
                    LoginClient.d_2 request = new LoginClient.d_2(loginBehavior, permissions, defaultAudience,
                            authType, applicationId, authId, targetApp, nonce, codeVerifier, codeChallenge,
                            codeChallengeMethod);
                    // These fields are set after construction. C is set false here, so the event
                    // name below is always fb_mobile_login_start.
                    request.f_4 = t.c();
                    request.z = null;
                    request.A = false;
                    request.C = false;
                    request.D = false;

                    // 上报登录开始事件
                    z loginLogger = a0.b.a.a(activity);
                    if (loginLogger != null) {
                        String eventName = request.C ? "foa_mobile_login_start" : "fb_mobile_login_start";
                        // Logging is skipped when this check on the logger returns true. Any
                        // throwable inside goes to a(...) and does not propagate, so event logging
                        // can never abort the login.
                        if (!f.c.t0.p0.l.a.b(loginLogger)) {
                            try {
                                String authLoggerId = request.e;
                                Bundle params = new Bundle();
                                params.putLong("1_timestamp_ms", System.currentTimeMillis());
                                params.putString("0_auth_logger_id", authLoggerId);
                                params.putString("3_method", "");
                                params.putString("2_result", "");
                                params.putString("5_error_message", "");
                                params.putString("4_error_code", "");
                                // Written empty first and overwritten below. If building the JSON
                                // throws, the empty value is what gets logged.
                                params.putString("6_extras", "");
                                try {
                                    JSONObject extras = new JSONObject();
                                    extras.put("login_behavior", request.a_4.toString());
                                    extras.put("request_code",
                                            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
                                    extras.put("permissions", TextUtils.join(",", request.b));
                                    extras.put("default_audience", request.c.toString());
                                    extras.put("isReauthorize", request.f_4);
                                    String facebookVersion = loginLogger.c;
                                    if (facebookVersion != null) {
                                        extras.put("facebookVersion", facebookVersion);
                                    }
                                    LoginTargetApp app = request.B;
                                    if (app != null) {
                                        extras.put("target_app", app.toString());
                                    }
                                    params.putString("6_extras", extras.toString());
                                } catch (JSONException ignored) {
                                }
                                loginLogger.b.a(eventName, params);
                            } catch (Throwable throwable) {
                                f.c.t0.p0.l.a.a(throwable, loginLogger);
                            }
                        }
                    }

                    // 注册登录结果回调，并拉起 FacebookActivity
                    CallbackManagerImpl.b callbackRegistry = CallbackManagerImpl.b;
                    CallbackManagerImpl.RequestCodeOffset offset = CallbackManagerImpl.RequestCodeOffset.Login;
                    int requestCode = offset.toRequestCode();
                    f.c.u0.l_2 resultCallback = new f.c.u0.l_2(loginManager);
                    // The registry is changed under its lock and only when no callback is stored
                    // for the Login request code. The first registered callback therefore stays,
                    // even if later calls bring a different manager.
                    synchronized (callbackRegistry) {
                        Map<Integer, CallbackManagerImpl.a> staticCallbacks = CallbackManagerImpl.c;
                        if (!staticCallbacks.containsKey(requestCode)) {
                            staticCallbacks.put(requestCode, resultCallback);
                        }
                    }
                    Intent intent = new Intent();
                    intent.setClass(f.c.c0.a(), FacebookActivity.class);
                    intent.setAction(request.a_4.toString());
                    Bundle requestBundle = new Bundle();
                    requestBundle.putParcelable("request", request);
                    intent.putExtra("com.facebook.LoginFragment:Request", requestBundle);
                    boolean started = false;
                    // The intent must resolve and start. If it doesn't resolve, or starting throws
                    // ActivityNotFoundException, started stays false.
                    if (f.c.c0.a().getPackageManager().resolveActivity(intent, 0) != null) {
                        try {
                            // Uses the same request code the callback was registered under, so the
                            // result reaches it.
                            activity.startActivityForResult(intent, offset.toRequestCode());
                            started = true;
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                    // Failure is reported to the manager as ERROR and then thrown unchecked to the
                    // caller of login.
                    if (!started) {
                        FacebookException exception = new FacebookException("Log in attempt failed: FacebookActivity could not be started. Please make sure you added FacebookActivity to the AndroidManifest.");
                        loginManager.a(activity, LoginClient.Result.Code.ERROR, null, exception, false, request);
                        throw exception;
                    }
                }
                break;
            }
            case 1: {
                // googleClient must be set before login. Otherwise this only logs, and no callback
                // fires.
                if (GoogleSignManager.googleClient == null) {
                    IKLog.d("GoogleSignManager", "\u5fc5\u987b\u5148\u521d\u59cb\u5316 googleClient", new Object[0]);
                } else {
                    Activity signActivity = GoogleSignManager.activity;
                    // With no activity, the Google branch silently does nothing.
                    if (signActivity != null) {
                        // 检查 Google Play 服务是否可用
                        int availability = GoogleSignManager.apiAvailability.e(signActivity, f.f.b.d.f.f_2.a_4);
                        IKLog.i("GoogleSignManager", "Google login: apiAvailability = " + availability,
                                new Object[0]);
                        // Only 0 lets sign-in proceed. Any other value is shown in a long toast,
                        // and no sign-in is attempted.
                        if (availability != 0) {
                            String message = signActivity.getString(R.string.toast_sign_in_google_unavailable,
                                    Integer.valueOf(availability));
                            ComponentActivity toastActivity = GoogleSignManager.activity;
                            if (toastActivity != null) {
                                Toast.makeText(toastActivity, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            f.f.b.d.c.a.d.b client = GoogleSignManager.googleClient;
                            if (client != null) {
                                // 静默登录，结果交给 SilentSignInListener
                                c apiClient = client.h;
                                Context context = client.a_4;
                                GoogleSignInOptions options = client.d;
                                // When client.f() is 3 and nothing usable is saved, an immediate
                                // failure with status code 4 is returned instead of a sign-in
                                // call.
                                boolean signInRequired = client.f() == 3;
                                f.f.b.d.f.m.a signInLogger = p.a;
                                signInLogger.a("silentSignIn()");
                                signInLogger.a("getEligibleSavedSignInResult()");
                                // Throws NullPointerException with "null reference" before any
                                // storage is read.
                                Objects.requireNonNull(options, "null reference");
                                q optionsStorage = q.a(context);
                                GoogleSignInOptions savedOptions;
                                synchronized (optionsStorage) {
                                    savedOptions = optionsStorage.c;
                                }
                                // 优先使用本地已保存且未过期的登录结果
                                f.f.b.d.c.a.d.c savedResult = null;
                                // A saved result is reused only if all of these hold: the accounts
                                // match (both null counts as a match), options.e is false, and
                                // when options.d is set the saved options also have d with z-equal
                                // o fields.
                                if (savedOptions != null) {
                                    Account savedAccount = savedOptions.c;
                                    Account requestedAccount = options.c;
                                    if ((savedAccount == null ? requestedAccount == null : savedAccount.equals(requestedAccount))
                                            && !options.e
                                            && (!options.d || savedOptions.d && f.f.b.d.d.a.z(options.o, savedOptions.o))) {
                                        // The saved scopes must cover every requested scope. Order
                                        // and duplicates are ignored through the sets.
                                        ArrayList savedScopes = savedOptions.D();
                                        Set savedScopeSet = new HashSet<>(savedScopes);
                                        ArrayList requestedScopes = options.D();
                                        if (savedScopeSet.containsAll(new HashSet<>(requestedScopes))) {
                                            q accountStorage = q.a(context);
                                            GoogleSignInAccount savedSignInAccount;
                                            synchronized (accountStorage) {
                                                savedSignInAccount = accountStorage.b_3;
                                            }
                                            // Seconds are compared with a 300 s margin. With s =
                                            // 10000, the saved account is used only while now <
                                            // 9700.
                                            if (savedSignInAccount != null
                                                    && System.currentTimeMillis() / 1000L < savedSignInAccount.s + -300L) {
                                                savedResult = new f.f.b.d.c.a.d.c(savedSignInAccount, Status.f_4);
                                            }
                                        }
                                    }
                                }
                                // All three paths wrap their pending result the same way. The
                                // first two complete immediately, and only the last calls
                                // apiClient.
                                l_2 pendingResult;
                                if (savedResult != null) {
                                    signInLogger.a("Eligible saved sign in result found");
                                    f.f.b.d.d.a.i(savedResult, "Result must not be null");
                                    BasePendingResult result = new m_2<>(apiClient);
                                    result.f(savedResult);
                                    pendingResult = new l_2<>(result);
                                } else if (signInRequired) {
                                    Status status = new Status(4, null);
                                    f.f.b.d.c.a.d.c failedResult = new f.f.b.d.c.a.d.c(null, status);
                                    f.f.b.d.d.a.i(failedResult, "Result must not be null");
                                    BasePendingResult result = new m_2<>(apiClient);
                                    result.f(failedResult);
                                    pendingResult = new l_2<>(result);
                                } else {
                                    signInLogger.a("trySilentSignIn()");
                                    d_2 signInCall = apiClient.a(new j_2(apiClient, context, options));
                                    pendingResult = new l_2<>(signInCall);
                                }
                                i_2 resultConverter = f.f.b.d.c.a.d.b.k;
                                g0 statusConverter = f.f.b.d.f.l.o_2.a;
                                h_2 taskSource = new h_2<>();
                                h0 statusListener = new h0(pendingResult, taskSource, resultConverter, statusConverter);
                                // The outcome goes to SilentSignInListener once the task finishes.
                                // The listener is attached only if the task exists.
                                pendingResult.a.b(statusListener);
                                c0 task = taskSource.a_4;
                                if (task != null) {
                                    task.c(SilentSignInListener.INSTANCE);
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
