package com.ixbelor.pro.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** The head of AppDownloadManager's "app_worker" chain; it has no work of its own. */
class AppWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    /**
     * Always succeeds at once, so the work chained after it starts straight away.
     */
    override fun doWork() = Result.success()
}
