/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase), which no registry here serves: initializing gives
 * the one default app; there is no Firebase project or backend behind it.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
