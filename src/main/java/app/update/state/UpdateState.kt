/*
 * Represents in-app update states built on Play Core types. Available and Ready expose their
 * AppUpdateManager, while the update info and install state are constructor parameters, not stored
 * properties.
 */
package app.update.state

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallState

sealed class UpdateState {

    object Idle : UpdateState()

    class Available(val appUpdateManager: AppUpdateManager, updateInfo: AppUpdateInfo) : UpdateState()

    class Installing(installState: InstallState) : UpdateState()

    class Ready(val appUpdateManager: AppUpdateManager) : UpdateState()
}
