/*
 * Polls one DownloadManager download once a second and publishes its percentage as WorkManager
 * progress. The work ends with success when the download succeeds, and with failure when it fails,
 * cannot be found or no id was given.
 */
package com.ixbelor.pro.workers

import android.app.DownloadManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ixbelor.pro.ext.components
import kotlinx.coroutines.delay

/** Follows the download "id" until it ends, reporting its percentage as progress. */
class DownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A missing "id" reads as -1.
        val id = inputData.getLong("id", -1)
        while (true) {
            // A download that no longer exists ends the work as failed rather than waiting
            // forever.
            val file = applicationContext.components.downloadManager[id] ?: return Result.failure()
            // Progress is published before the status check, so observers also see the final
            // percentage.
            setProgress(workDataOf("progress" to file.percentage()))
            when {
                file.isSuccessful -> return Result.success()
                file.status == DownloadManager.STATUS_FAILED -> return Result.failure()
            }
            // delay suspends without blocking, and WorkManager cancellation stops the loop here.
            delay(1000)
        }
    }
}
