/* Stand-in for Play in-app update's install state (com.google.android.play.core:app-update); the app only names the type. */
package com.google.android.play.core.install;

public abstract class InstallState {
}
