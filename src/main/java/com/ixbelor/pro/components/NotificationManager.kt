/*
 * Registers the app's two notification channels and builds and shows the app's notifications.
 * informSystemNotificationManager runs once from App.onCreate, before any notification uses the
 * channel ids. Instances then build notifications on the default channel, which open a
 * PendingIntent and disappear when tapped, and post them by id. A later post with the same id
 * replaces the earlier notification.
 */
package com.ixbelor.pro.components

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ixbelor.pro.App
import com.ixbelor.pro.R
import com.ixbelor.pro.downloader.File

class NotificationManager(private val context: Context) {

    companion object {
        /**
         * Channel ids must match between channel creation and every NotificationCompat.Builder
         * that uses them.
         */
        private const val defaultChannelId = "default"
        val playerChannelId = "player"

        /** Creates the app's notification channels (Android 8 and later). */
        fun informSystemNotificationManager() {
            // Channels exist only from Android 8 on; on older versions the builder's channel id is
            // ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val context = App.appContext
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                manager.createNotificationChannel(
                    NotificationChannel(
                        defaultChannelId,
                        context.getString(R.string.default_channel_name),
                        android.app.NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
                manager.createNotificationChannel(
                    NotificationChannel(
                        playerChannelId,
                        context.getString(R.string.player_channel_name),
                        android.app.NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        }
    }

    fun getDefaultNotification(pendingIntent: PendingIntent): NotificationCompat.Builder =
        NotificationCompat.Builder(context, defaultChannelId)
            .setSmallIcon(R.drawable.book)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

    /**
     * A later call with the same id replaces the notification already shown.
     */
    fun show(id: Int, notification: Notification) =
        NotificationManagerCompat.from(context).notify(id, notification)

    fun showFinished(id: Int, file: File) {
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)
        // Using the download id as the request code keeps one PendingIntent per download;
        // FLAG_UPDATE_CURRENT refreshes that PendingIntent's extras.
        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = getDefaultNotification(pendingIntent)
            .setContentTitle(file.title)
            .setContentText(context.getString(R.string.download_finished))
        show(id, builder.build())
    }
}
