// Helpers shared by the tests that download through ShadowDownloadProvider.
package com.ixbelor.pro.downloader

import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixbelor.pro.App
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.stubs.ShadowDownloadProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.robolectric.Shadows.shadowOf

/**
 * With the synchronous executor, enqueued work runs on the thread that enqueues it.
 */
fun App.useTestWorkManager() =
    WorkManagerTestInitHelper.initializeTestWorkManager(this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

/** The site's answer with a test media file. */
fun media(name: String, type: String) = MockResponse().setHeader("Content-Type", type)
    .setBody(Buffer().readFrom(App::class.java.getResourceAsStream("/media/$name")!!))

/** Lets every download end and its completion broadcast arrive. */
fun finishDownloads() {
    // Downloads end off the main thread, but their completion broadcasts are delivered only when
    // the main looper runs.
    ShadowDownloadProvider.awaitDownloads()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Polls up to 250 times, 20 ms apart, so about 5 s in all; null means "not yet".
 */
fun <T> eventually(read: () -> T?): T {
    repeat(250) {
        read()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("Nothing came")
}

fun App.savedFiles() = runBlocking(Dispatchers.IO) { components.database.filesDao().getFiles() }
