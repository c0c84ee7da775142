/*
 * Stand-in for play-services-auth's GoogleSignInClient (com.google.android.gms.auth.api.signin). Silent
 * sign-in succeeds only with the account GoogleSignIn holds (see there); the interactive sign-in intent has
 * no screen behind it here, and its result (see Auth) comes back only from whoever answers it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Task<GoogleSignInAccount> task = new Task<>();
        GoogleSignInAccount account = GoogleSignIn.account;
        if (account != null) task.setResult(account);
        else task.setException(new Exception("4: SIGN_IN_REQUIRED"));
        return task;
    }

    public Task<Void> signOut() {
        GoogleSignIn.account = null;
        Task<Void> task = new Task<>();
        task.setResult(null);
        return task;
    }
}
