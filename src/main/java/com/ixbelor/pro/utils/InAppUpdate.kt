/*
 * Runs Play's flexible in-app update. checkInAppUpdates listens for install state and starts the
 * update flow when one is available. When the download completes, the listener posts
 * updateSnackBar so the UI can offer a restart. requestForOnResume posts the same event again if
 * the update finished while the app was in the background.
 */
package com.ixbelor.pro.utils

import android.app.Activity
import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import team.androider.library.NotificationCenter

/** Play's flexible in-app update; a downloaded update posts [Events.updateSnackBar]. */
class InAppUpdate(context: Context) {

    /**
     * Created once for each InAppUpdate, which Components keeps, so the listener registration
     * lives as long as the process.
     */
    var appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(context)

    private val installListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            NotificationCenter.post(Events.updateSnackBar)
        }
    }

    fun checkInAppUpdates(activity: Activity) {
        appUpdateManager.registerListener(installListener)
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                // The result comes back to the activity's onActivityResult under this request
                // code.
                appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, 1991)
            }
        }
    }

    fun requestForOnResume(activity: Activity) {
        // The activity-scoped listener is removed when the activity stops, so no callback reaches
        // an activity that is gone.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(activity) { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                NotificationCenter.post(Events.updateSnackBar)
            }
        }
    }
}
