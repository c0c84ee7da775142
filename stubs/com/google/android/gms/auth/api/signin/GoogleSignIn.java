/*
 * Stand-in for play-services-auth's GoogleSignIn (com.google.android.gms.auth.api.signin), which no registry
 * here serves. No Google account is signed in to the app unless a test's own call sets `account`.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;

public final class GoogleSignIn {
    /** The account signed in to this app: null until a test's own call gives one; signOut clears it. */
    public static volatile GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }
}
