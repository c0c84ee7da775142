/*
 * Stand-in for Play in-app update's manager (com.google.android.play.core:app-update), which no registry here
 * serves. The app builds one and calls none of its members.
 */
package com.google.android.play.core.appupdate;

public interface AppUpdateManager {
}
