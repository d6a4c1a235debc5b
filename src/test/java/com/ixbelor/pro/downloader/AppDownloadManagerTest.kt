/*
 * Drives the app's download manager end to end against a local MockWebServer, which serves test
 * media files and a watch page in JSON. Android's download provider is replaced by
 * ShadowDownloadProvider, and WorkManager runs synchronously. Each test queues downloads, waits
 * for the shadow provider to finish them and for the completion broadcast on the main looper, then
 * reads back database rows, WorkManager state, started services or notifications. Two parts
 * sharing a temp_ title are expected to be muxed into one video named without the prefix. Other
 * tests cover refused, failed and missing parts, retries and the files DAO.
 */
package com.ixbelor.pro.downloader

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.database.MatrixCursor
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ixbelor.pro.App
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.models.DownloadableImpl
import com.ixbelor.pro.stubs.ShadowDownloadProvider
import com.ixbelor.pro.utils.Events
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import team.androider.library.NotificationCenter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDownloadProvider::class])
class AppDownloadManagerTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val server = MockWebServer()
    /**
     * Lazy, so the app's components are first looked up inside a test body, after setUp has
     * installed the test WorkManager.
     */
    private val downloads by lazy { app.components.downloadManager }
    private val dao by lazy { app.components.database.filesDao() }
    /**
     * Downloads land here; each expected path below is this folder plus the download's title and
     * extension.
     */
    private val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * Passed as the publisher of the muxed parts; the expected video row takes its publisher,
     * Band, from publisherName.
     */
    private val description = """{"videoId": "v1", "publisherName": "Band"}"""

    @Before
    fun setUp() {
        // Queued work runs on the calling thread through the synchronous executor.
        app.useTestWorkManager()
        server.setDispatcher(object : Dispatcher() {
            // Answers by exact path: the two media files and the watch page for v1, which lists
            // two audio and two video streams. Every other path gets 404, which is how missing.m4a
            // becomes a failed part.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/video.mp4" -> media("video.mp4", "video/mp4")
                "/audio.m4a" -> media("audio.m4a", "audio/mp4")
                "/watch?v=v1" -> MockResponse().setBody(
                    """{"name": "Live", "uploaderName": "Band",
                       "audioStreams": [{"url": "${url("a1")}", "mimeType": "audio/mp4"}, {"url": "${url("a2")}", "mimeType": "audio/webm"}],
                       "videoStreams": [{"url": "${url("v1")}", "mimeType": "video/mp4", "resolution": "360p"},
                                        {"url": "${url("v2")}", "mimeType": "video/mp4", "resolution": "720p"}]}"""
                )
                else -> MockResponse().setResponseCode(404)
            }
        })
        server.start()
        // The app reads the video site's base address from this property, so its watch-page
        // requests reach this server.
        System.setProperty("video.site", server.url("/").toString())
    }

    @After
    fun tearDown() {
        // Robolectric calls no @Resetter of a shadow of the project's own: a disabled provider stays disabled.
        ShadowDownloadProvider.reset()
        server.shutdown()
        stopKoin()
    }

    private fun url(path: String) = server.url("/$path").toString()

    /**
     * Drains Robolectric's queue of started-service intents and keeps those for
     * DownloadIntentService; draining consumes them, so a later call sees only services started
     * after this one.
     */
    private fun startedDownloadServices() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == DownloadIntentService::class.java.name }.toList()

    private fun rows() = app.savedFiles()

    /** Waits for the muxing, which runs off the main thread, to remove these files. */
    private fun removed(vararg names: String) = eventually { Unit.takeUnless { names.any { File(folder, it).exists() } } }

    @Test
    fun downloadQueuesTheWorkerAndSavesTheRow() {
        var queued = false
        // Records whether the queueNewDownload event is posted.
        val observer = object : NotificationCenter.Delegate {
            override fun didReceivedNotification(id: Int, vararg args: Any?) { queued = true }
        }
        NotificationCenter.addObserver(observer, Events.queueNewDownload)
        downloads.download(DownloadableImpl("Song", "v1", "Band", url("audio.m4a"), SavedFileType.MUSIC))
        // The observer is removed right after the call, yet the flag is already set, so the event
        // is posted before download() returns.
        NotificationCenter.removeObserver(observer, Events.queueNewDownload)
        assertTrue(queued)
        // Polls until exactly one row exists; eventually tries 250 times, 20 ms apart, so it gives
        // up after about five seconds.
        val row = eventually { rows().singleOrNull() }
        assertEquals(SavedFile(row.fileId, File(folder, "Song.m4a").path, "Song", "v1", "Band", SavedFileType.MUSIC), row)
        val work = WorkManager.getInstance(app).getWorkInfosByTag("download")
        // Waits for the single worker tagged download to reach a finished state, then requires
        // that state to be SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, eventually { work.get().single().state.takeIf { it.isFinished } })

        // saveOnDB = false, with a null publisher: this download must add no row, so the count is
        // still one after it finishes.
        downloads.download(DownloadableImpl("Other", "v2", null, url("audio.m4a"), SavedFileType.MUSIC), saveOnDB = false)
        finishDownloads()
        assertEquals(1, rows().size)
    }

    @Test
    fun refusedDownloadQueuesNothing() {
        // With the shadow provider disabled the download is refused, and neither queued work nor a
        // row may appear.
        ShadowDownloadProvider.enabled = false
        downloads.download(DownloadableImpl("Song", "v1", "Band", url("audio.m4a"), SavedFileType.MUSIC))
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("download").get().isEmpty())
        assertTrue(rows().isEmpty())
    }

    @Test
    fun finishedDownloadIsReadBackAndNotified() {
        downloads.download(DownloadableImpl("Song", "v1", "Band", url("audio.m4a"), SavedFileType.MUSIC))
        finishDownloads()
        val id = eventually { rows().singleOrNull() }.fileId
        val file = downloads[id]!!
        assertTrue(file.isSuccessful)
        // A finished download reports 100 percent.
        assertEquals(100, file.percentage())
        // The last-modified time is set and lies within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - file.lastModifiedTime!!) < 60_000)
        // A hand-built cursor row in DownloadManager's columns: a running download with a total
        // size of -1, meaning unknown, and 4096 bytes read so far.
        val unknownSize = MatrixCursor(arrayOf(DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)).apply { addRow(arrayOf(1L, "Song", DownloadManager.STATUS_RUNNING, 0, -1L, 4096L, 0L)); moveToFirst() }
        // An unknown total gives 0 percent, even with 4096 bytes already read.
        assertEquals(0, com.ixbelor.pro.downloader.File.from(unknownSize).percentage())
        val details = downloads.getDetails(id)!!
        assertEquals("Song" to SavedFile.STATUS.SUCCESSFUL, details.title to details.status)
        assertTrue(details.isFileExists)
        // An id with no download gives null.
        assertNull(downloads[id + 1000])

        // The completion started exactly one DownloadIntentService. Its intent is replayed into a
        // built service, and handling it must post exactly one notification titled with the
        // download's title.
        val started = startedDownloadServices().single()
        Robolectric.buildIntentService(DownloadIntentService::class.java, started).create().handleIntent()
        val notification = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun finishedPartsAreMuxedIntoOneVideo() {
        // Video and audio parts share the temp_clip title and the v1 id, which makes them one pair
        // to mux.
        downloads.download(DownloadableImpl("temp_clip", "v1", description, url("video.mp4"), SavedFileType.VIDEO))
        downloads.download(DownloadableImpl("temp_clip", "v1", description, url("audio.m4a"), SavedFileType.MUSIC))
        finishDownloads()
        // Muxing deletes both temp files, so waiting for their removal waits for the muxing to
        // finish.
        removed("temp_clip.mp4", "temp_clip.m4a")
        val output = File(folder, "clip.mp4")
        // The output is named after the title without its temp_ prefix, and mp4parser reads two
        // tracks from it, the video and the audio.
        assertEquals(2, MovieCreator.build(output.path).tracks.size)
        val row = eventually { rows().singleOrNull { it.title == "clip" } }
        assertEquals(SavedFile(row.fileId, output.path, "clip", "v1", "Band", SavedFileType.VIDEO), row)
        // getDetails for the new row points at the muxed file.
        assertEquals(output, downloads.getDetails(row.fileId)!!.localFile)
        // The muxed pair started no DownloadIntentService.
        assertTrue(startedDownloadServices().isEmpty())
    }

    @Test
    fun pairWithAFailedPartWaits() {
        downloads.download(DownloadableImpl("temp_clip", "v1", description, url("video.mp4"), SavedFileType.VIDEO))
        // The server has no such path, so this part fails with 404; the video part then stays on
        // disk and no output is made.
        downloads.download(DownloadableImpl("temp_clip", "v1", description, url("missing.m4a"), SavedFileType.MUSIC))
        finishDownloads()
        assertFalse(File(folder, "clip.mp4").exists())
        assertTrue(File(folder, "temp_clip.mp4").exists())
    }

    @Test
    fun pairWithAMissingFileIsDropped() {
        downloads.download(DownloadableImpl("temp_clip", "v1", description, url("video.mp4"), SavedFileType.VIDEO))
        downloads.download(DownloadableImpl("temp_clip", "v1", description, url("audio.m4a"), SavedFileType.MUSIC))
        // Both parts finish first; the audio file is then deleted before the completion broadcasts
        // are delivered, so the pair is handled with one file gone.
        ShadowDownloadProvider.awaitDownloads()
        File(folder, "temp_clip.m4a").delete()
        finishDownloads()
        // The remaining video part is deleted too, and no output appears.
        removed("temp_clip.mp4")
        assertFalse(File(folder, "clip.mp4").exists())
    }

    @Test
    fun retryDownloadsTheMatchingStreams() {
        // Both retries fetch the watch page for v1; the request log below shows that music fetched
        // a1 and video fetched v1, the first entry of each list, while a2 and v2 were never
        // requested.
        downloads.retryDownload("Song", "v1", "Band", SavedFileType.MUSIC)
        downloads.retryDownload("Song", "v1", "Band", SavedFileType.VIDEO)
        finishDownloads()
        val saved = eventually { rows().takeIf { it.size == 2 } }.sortedBy { it.fileId }
        // Sorted by fileId, the music row keeps the title it was given, while the video row takes
        // the name Live from the watch page.
        assertEquals(listOf("Song" to SavedFileType.MUSIC, "Live" to SavedFileType.VIDEO), saved.map { it.title to it.type })
        // requestCount covers every request served, so all of them are taken; comparing them as a
        // set ignores order and repeats.
        assertEquals(setOf("/watch?v=v1", "/a1", "/v1"), List(server.requestCount) { server.takeRequest().path }.toSet())
    }

    @Test
    fun daoKeepsTheSavedFiles() = runBlocking(Dispatchers.IO) {
        // Rows with fixed ids 1 and 2; getFiles is expected to return them in insertion order, and
        // deleting by entity and by id together empties the table.
        val music = SavedFile(1, "/a.m4a", "A", "v1", null, SavedFileType.MUSIC)
        val video = SavedFile(2, "/b.mp4", "B", "v2", "Band", SavedFileType.VIDEO)
        dao.insertAll(music, video)
        assertEquals(listOf(music, video), dao.getFiles())
        assertEquals(listOf(music), dao.getFilesByType(SavedFileType.MUSIC))
        assertEquals(listOf(video), dao.getFilesByType(SavedFileType.VIDEO))
        assertEquals(video, dao.getFileById(2))
        dao.deleteFile(music)
        dao.deleteById(2)
        assertEquals(emptyList<SavedFile>(), dao.getFiles())
        assertNull(dao.getFileById(2))
    }
}
