/*
 * Stand-in for play-services-auth's Auth (com.google.android.gms.auth.api): reads the interactive sign-in's
 * result intent, which carries the signed-in account's ID token in the extra "idToken" (none: not signed in).
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String idToken = data.getStringExtra("idToken");
            if (idToken == null) return new GoogleSignInResult(null, new Status(12501, "Sign in cancelled"));
            return new GoogleSignInResult(new GoogleSignInAccount(idToken), new Status(0, null));
        }
    }
}
