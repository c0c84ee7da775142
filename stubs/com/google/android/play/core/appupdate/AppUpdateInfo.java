/* Stand-in for Play in-app update's update details (com.google.android.play.core:app-update); the app only names the type. */
package com.google.android.play.core.appupdate;

public abstract class AppUpdateInfo {
}
