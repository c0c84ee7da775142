/* Stand-in for play-services-auth's GoogleSignInAccount (com.google.android.gms.auth.api.signin). */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String idToken;

    /**
     * Public here, unlike the library's constructor.
     */
    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
