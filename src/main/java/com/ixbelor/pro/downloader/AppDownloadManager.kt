/*
 * Wraps the system DownloadManager so downloads can be queued, tracked and joined. download
 * enqueues a request, schedules a DownloadWorker for its id, may store a SavedFile row and, for
 * titles starting with "temp_", files the id in muxableMediaQueue under that title. The completion
 * receiver registered in init calls canBeMuxed after each finished download, which joins a group's
 * video and audio parts into one MP4 once both have succeeded, and passes finished non-temp
 * downloads to DownloadIntentService. getDetails reads one DownloadManager row and feeds both
 * paths, while addToDB moves database writes to the IO dispatcher.
 */
package com.ixbelor.pro.downloader

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.autodesk.coroutineworker.CoroutineWorker
import com.ixbelor.pro.R
import com.ixbelor.pro.data.Description
import com.ixbelor.pro.entity.SavedFile
import com.ixbelor.pro.entity.SavedFileType
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.models.DownloadableImpl
import com.ixbelor.pro.utils.Events
import com.ixbelor.pro.workers.AppWorker
import com.ixbelor.pro.workers.DownloadWorker
import com.yandex.metrica.YandexMetrica
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.stream.StreamInfo
import team.androider.library.NotificationCenter
import timber.log.Timber

/**
 * Constructing an instance has side effects: it registers a completion receiver on the given
 * context and builds the app_worker continuation.
 */
class AppDownloadManager(
    private val context: Context
) {
    /**
     * Looked up once from the given context and shared by every query, enqueue, remove and
     * addCompletedDownload call below.
     */
    private var downloadManager: DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * Maps a temp_ title to the download ids enqueued under it. A video part and an audio part
     * must share the same title to land in one group, e.g. temp_clip holding [12, 13].
     */
    private val muxableMediaQueue = ConcurrentHashMap<String, MutableList<Long>>()

    /**
     * Built with APPEND on the unique name app_worker, so this instance's AppWorker queues after
     * any pending one under that name. A WorkContinuation does nothing until enqueue() is called
     * on it.
     */
    var continuation : WorkContinuation

    init {
        val workManager = WorkManager.getInstance(context)
        val request = OneTimeWorkRequest.from(AppWorker::class.java)
        continuation = workManager.beginUniqueWork(
            "app_worker",
            ExistingWorkPolicy.APPEND,
            request
        )

        //listen download ends
        val onComplete = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // A missing extra reads as 0, and getDetails returns null when no row matches, so
                // such a broadcast does nothing.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
                val details = getDetails(id!!)
                if (details != null) {
                    // Every completion broadcast rescans all pending groups, not only the one this
                    // id belongs to, so a pair is muxed when its last part finishes. Muxing reads
                    // and writes whole files, so it runs off the main thread, one scan at a time.
                    CoroutineWorker.execute { canBeMuxed() }
                    // temp_ parts are left to canBeMuxed; only successful non-temp downloads are
                    // handed to DownloadIntentService.
                    if (details.status == SavedFile.STATUS.SUCCESSFUL
                        && !details.title.startsWith("temp_")
                    ) {
                            // startService can throw, for instance when the platform forbids
                            // starting services from the background, so the error is only logged.
                            try {
                               context.startService(
                                   DownloadIntentService.create(context, id)
                               )
                            } catch (e: Exception) {
                                Timber.e(e)
                            }
                    }
                }
            }
        }
        // Each instance registers its own receiver on the given context, so every instance reacts
        // to each completion broadcast.
        context.registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    @Synchronized
    private fun canBeMuxed() {
        // Groups are checked independently. A group that is not ready is passed over here and
        // checked again on the next completion broadcast.
        outer@ for (key in muxableMediaQueue.keys) {
            Timber.d("key: $key")

            val ids = muxableMediaQueue[key] ?: break

            // Exactly two ids are needed, one video and one audio. Groups of any other size,
            // including ones emptied after a mux, are passed over.
            if (ids.count() != 2) {
                Timber.d("Not ready for mux")
            } else {
               // Both parts must report success; the first that does not jumps to the next group
               // through continue@outer.
               for (id in ids) {
                   val status = getDetails(id)?.status
                   if (status != SavedFile.STATUS.SUCCESSFUL) {
                       Timber.d("Not ready for mux")
                       continue@outer
                   }
               }
                try {
                    Timber.d("Ready to mux")

                    // mux video and audio
                    var mp4Movie: Movie? = null
                    var mp3Audio: Track? = null
                    // Only read when a video part was found, and that branch overwrites it first.
                    var destinyOutput: String? = "out.mp4"
                    var newFileTitle: String? = null
                    var description: Description? = null
                    for (id in ids) {
                        val file = getDetails(id)
                        // Decoded from the first part only; it supplies the videoId and
                        // publisherName for the database row.
                        if (null == description) {
                            description = context.components.json.decodeFromString<Description>(file?.description!!)
                        }

                        val mime = downloadManager.getMimeTypeForDownloadedFile(id)
                        if (mime.startsWith("video") && file?.isFileExists!!) {
                            val fileVideo = file.localFile
                            mp4Movie = MovieCreator.build(fileVideo?.absolutePath)
                            // Stripping temp_ places the output beside the part, e.g.
                            // /Download/temp_clip.mp4 becomes /Download/clip.mp4, and the new
                            // title drops the prefix the same way.
                            destinyOutput = fileVideo?.absolutePath?.replace("temp_", "")
                            newFileTitle = file.title.replace("temp_", "")
                        }
                        if (mime.startsWith("audio") && file?.isFileExists!!) {
                            val fileAudio = file.localFile
                            val mp3Mov = MovieCreator.build(fileAudio?.absolutePath)
                            // Only the first track of the audio file is taken and added to the
                            // video movie.
                            mp3Audio = mp3Mov.tracks[0]
                        }
                    }

                    // If either part lacks a file or a matching MIME type, nothing is written, yet
                    // the parts are still removed below.
                    if (mp4Movie != null && mp3Audio != null) {
                        // mix two file into one
                        mp4Movie.addTrack(mp3Audio)

                        // write output to destiny file
                        val container = DefaultMp4Builder().build(mp4Movie)
                        val fileOutput = java.io.File(destinyOutput!!)
                        // fc.size() is read after writeContainer, so the registered length is the
                        // number of bytes written. The id returned by addCompletedDownload becomes
                        // the SavedFile id.
                        val downloadId = FileOutputStream(fileOutput).use { fileOS ->
                            val fc = fileOS.channel
                            container.writeContainer(fc)
                            downloadManager.addCompletedDownload(
                                newFileTitle, "None",
                                true,
                                "video/mp4",
                                destinyOutput, fc.size(),
                                true
                            )
                        }

                        // The row is saved only when the decoded description has a videoId.
                        description?.videoId?.let {
                            CoroutineWorker.execute {
                                addToDB(
                                    SavedFile(
                                        downloadId,
                                        destinyOutput,
                                        newFileTitle!!,
                                        it,
                                        description?.publisherName,
                                        type = SavedFileType.VIDEO
                                    )
                                )
                            }
                        }

                    }

                } catch (e: Exception) {
                    Timber.e(e)
                    // Any failure while decoding, reading or writing posts
                    // streamingExtractionError with the extraction_error string.
                    NotificationCenter.post(
                        Events.streamingExtractionError,
                        R.string.extraction_error
                    )
                }

                // remove temp files
                for (id in ids) {
                    // Runs whether or not the mux succeeded, and DownloadManager.remove also
                    // deletes the downloaded part files.
                    downloadManager.remove(id)
                }

                // clear list
                muxableMediaQueue[key] = arrayListOf()
            }
        }
    }

    /**
     * Saves into the public Downloads directory as the title plus the type's extension. When
     * saveOnDB is false, no SavedFile row is written.
     */
    fun download(file: DownloadableImpl, saveOnDB: Boolean = true) {
        // prepare download uri
        val uri = Uri.parse(file.url)

        // now create download request
        val request = DownloadManager.Request(uri)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                file.title + file.type.extension
            )
            .setTitle(file.title)

        // temp_ parts are hidden from the notification shade, but setVisibleInDownloadsUi below
        // still lists them.
        if (file.title.startsWith("temp_")) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
        }

        file.description?.let {
            request.setDescription(it)
        }

        // let system download  receives over WIFI or Mobile networks
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)

        // show the download in the system Downloads UI
        request.setVisibleInDownloadsUi(true)

        // returns downloadId
        val downloadId = downloadManager.enqueue(request)
        // A result of -1 ends the call here, before any worker, event, database row or mux group
        // is created.
        if (downloadId == -1L) {
            return
        }


        // DownloadWorker receives the download id under the key "id", and the "download" tag lets
        // all such work be looked up together.
        val workRequest = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(
                workDataOf(
                    "id" to downloadId
                )
            )
            .addTag("download")
            .build()

        WorkManager.getInstance(context)
            .enqueue(workRequest)
        NotificationCenter.post(Events.queueNewDownload)

        if (saveOnDB) {
            CoroutineWorker.execute {
                addToDB(file.toSavedFile(downloadId))
            }
        }

        // temp downloads are queued so their parts can be muxed later
        if (file.title.startsWith("temp_")) {
            // The first part with a title creates its group, and later parts are appended to it.
            if (null == muxableMediaQueue[file.title]) {
                muxableMediaQueue[file.title] = arrayListOf()
            }
            muxableMediaQueue[file.title]?.add(downloadId)
        }
    }

    @Deprecated(
        message = "I implemented common model and will not use this method",
        replaceWith = ReplaceWith("download(DownloadableImpl(title = title, videoId = \"\", description = description, url = url), extension = extension)")
    )
    /**
     * Wraps the arguments in a DownloadableImpl with an empty videoId, and the row is saved to the
     * database by default.
     */
    fun download(
        title: String,
        type: SavedFileType = SavedFileType.MUSIC,
        description: String?,
        url: String
    ) {
        download(DownloadableImpl(title, "",  description, url, type))
    }

    fun retryDownload(title: String, videoId: String, description: String?, type: SavedFileType) {
        // getInfo returns only after extracting the stream data, so this call blocks its thread.
        val info = StreamInfo.getInfo(
            NewPipe.getService(0),
            "https://www.youtube.com/watch?v=$videoId"
        )
        when(type) {
            SavedFileType.MUSIC -> {
                // Every audio/mp4 stream is enqueued, so several matches give several downloads
                // with the same title.
                for (entity in info.audioStreams) {
                    if (entity.format.mimeType == "audio/mp4") {
                        download(DownloadableImpl(title, videoId, description, entity.url, type))
                    }
                }
            }
            SavedFileType.VIDEO -> {
                for (entity in info.videoStreams) {
                    // Only mp4 streams at 360p are taken, and the stream's own name and uploader
                    // replace the title and description passed in.
                    if (entity.format.mimeType == "video/mp4" && entity.resolution == "360p") {
                        download(
                            DownloadableImpl(
                                info.name,
                                videoId,
                                info.uploaderName,
                                entity.url,
                                SavedFileType.VIDEO
                            )
                        )
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Suspends while the insert runs on the IO dispatcher; callers here start it with
     * CoroutineWorker.execute.
     */
    suspend fun addToDB(file: SavedFile) {
        withContext(Dispatchers.IO) {
            context.components.database.filesDao().insertAll(file)
        }
    }

    /**
     * use closes the cursor even on the early return, and only the first matching row is mapped.
     */
    operator fun get(id: Long): File? {

        val downloadQuery = DownloadManager.Query().apply { this.setFilterById(id) }
        downloadManager.query(downloadQuery).use { c ->
            if (c.moveToFirst()) {
                return File.from(c)
            }
        }

        return null
    }

    /**
     * Copies the first matching row's columns into a map for SavedFile.Details. Returns null when
     * no row matches or the query fails, and failures are also logged and reported as an analytics
     * event.
     */
    fun getDetails(id: Long): SavedFile.Details? {
        val q = DownloadManager.Query()
        q.setFilterById(id)

        try {
            downloadManager.query(q).use { c ->

                if (c.moveToFirst()) {
                    return SavedFile.Details(
                        mapOf(
                            "id" to c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)),
                            "localUri" to c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)),
                            "title" to c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)),
                            "description" to c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION)),
                            "status" to c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                            "reason" to c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)),
                            "totalSize" to c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)),
                            "downloadedSize" to c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                            "lastModifiedTime" to c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP))
                        )
                    )
                }
            }
        } catch (e: Exception) {
            YandexMetrica.reportEvent("AppDownloadManager::getDetails", "Check this error: " + e)
            Timber.e(e)
        }

        return null
    }
}
