package com.ixbelor.pro.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ixbelor.pro.R
import com.ixbelor.pro.ext.components

/** Asks the user to rate the app; its button opens this app's store page. */
class RateDialog {
    fun showRateDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_notification_title)
            .setMessage(R.string.rate_notification_description)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                activity.components.utils.goToNewApp(activity.packageName)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
