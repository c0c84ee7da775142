/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase.messaging), which no registry
 * here serves. No FCM server stands behind it: the device has a registration token only when a test's own call
 * sets `token`; without one, getToken() fails as FCM does when it can't reach its service.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseMessaging {
    /** This device's registration token: null until a test's own call gives one. */
    public static volatile String token;
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        Task<String> task = new Task<>();
        String current = token;
        if (current != null) task.setResult(current);
        else task.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        return task;
    }
}
