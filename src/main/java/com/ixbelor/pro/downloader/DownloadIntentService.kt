/*
 * Shows a finished-download notification for a download id carried in an intent. The create method
 * stores the id as a long extra. onHandleIntent reads the id back, looks the download up and
 * passes it to the notification manager.
 */
package com.ixbelor.pro.downloader

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.ixbelor.pro.ext.components
import timber.log.Timber

class DownloadIntentService : IntentService("DownloadIntentService") {

    companion object {

        private const val DOWNLOAD_BUNDLE = "com.hlc.musicv2.download_bundle"

        fun create(context: Context, id: Long): Intent {
            return Intent(context, DownloadIntentService::class.java)
                .putExtra(DOWNLOAD_BUNDLE, id)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        Timber.d("onHandleIntent")
        intent ?: return
        val id = intent.getLongExtra(DOWNLOAD_BUNDLE, -1)
        // -1 is the default returned when the extra is absent, so such intents are ignored.
        if (id == -1L) return
        val file = this.components.downloadManager[id] ?: return
        components.notificationManager.showFinished(id.toInt(), file)
    }
}
