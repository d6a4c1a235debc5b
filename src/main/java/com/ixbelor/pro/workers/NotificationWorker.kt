/*
 * Builds and posts a notification whose tap opens the store page of the package saved in
 * SharedSaver. If no package is saved, it shows nothing and ends as failed.
 */
package com.ixbelor.pro.workers

import android.app.PendingIntent
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ixbelor.pro.R
import com.ixbelor.pro.ext.components

/** Shows a notification that opens the store page of the saved active package. */
class NotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val components = applicationContext.components
        val packageName = components.sharedSaver.activePackageName ?: return Result.failure()
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent, so the newest store
        // intent replaces the older one.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            components.utils.storeIntent(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = components.notificationManager.getDefaultNotification(pendingIntent)
            .setContentTitle(applicationContext.getString(R.string.package_forwarding_title))
            .setContentText(applicationContext.getString(R.string.package_forwarding_description))
        // The id comes from the package name's hash, so showing the same package again replaces
        // its notification.
        components.notificationManager.show(packageName.hashCode(), builder.build())
        return Result.success()
    }
}
